/*
 * Limits Emmet XML abbreviation expansion to Smarty code, accepting a context only when the caret
 * element is a Smarty tag-end token. Settings come unchanged from the XML generator.
 */
package com.jetbrains.smarty.lang.template;

import com.intellij.codeInsight.template.CustomTemplateCallback;
import com.intellij.codeInsight.template.emmet.generators.XmlZenCodingGeneratorImpl;
import com.intellij.openapi.options.Configurable;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.smarty.SmartyLanguage;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyZenCodingGenerator extends XmlZenCodingGeneratorImpl {

  /**
   * The wrapping flag is ignored, so expanding and wrapping are accepted in the same places.
   */
  public boolean isMyContext(@NotNull CustomTemplateCallback callback, boolean wrapping) {
    PsiElement element = callback.getContext();

    // The language check keeps a tag-end token from another language from qualifying.
    boolean insideTag = element.getLanguage().is(SmartyLanguage.INSTANCE) && PhpPsiUtil.isOfType(element, SmartyTokenTypes.TAG_END);

    return insideTag;
  }

  @Nullable
  @Override
  public Configurable createConfigurable() {
    return super.createConfigurable();
  }
}
