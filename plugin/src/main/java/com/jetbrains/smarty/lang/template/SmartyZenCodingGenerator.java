/*
 * Lets Emmet-style XML abbreviation expansion run in Smarty templates, but only where the
 * callback's context element is a Smarty tag-end token.
 */
package com.jetbrains.smarty.lang.template;

import com.intellij.codeInsight.template.CustomTemplateCallback;
import com.intellij.codeInsight.template.emmet.generators.XmlZenCodingGeneratorImpl;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.PhpPsiUtilCore;
import com.jetbrains.smarty.SmartyLanguage;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import org.jetbrains.annotations.NotNull;

public final class SmartyZenCodingGenerator extends XmlZenCodingGeneratorImpl {
  public SmartyZenCodingGenerator() {
  }

  @Override
  public boolean isMyContext(@NotNull CustomTemplateCallback callback, boolean wrapping) {
    PsiElement selectedElement = callback.getContext();
    // Both checks must pass, and the wrapping flag is ignored; any other language or Smarty token
    // type returns false.
    return selectedElement.getLanguage().is(SmartyLanguage.INSTANCE) && PhpPsiUtilCore.isOfType(selectedElement, SmartyTokenTypes.TAG_END);
  }
}
