/*
 * Chooses the injected language for a PHP element from the @lang tag of its doc comment. Only the
 * first such tag is read, and its value is looked up as a language ID. An empty value, an unknown
 * ID, no tag or no doc comment all give null.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.Language;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCommentInjector extends PhpInjectorBase {
  @SuppressWarnings({"SpellCheckingInspection"}) static final String TAG = "@lang";

  @Override
  @Nullable
  public Language getInjectedLanguage(@NotNull final PsiElement context) {
    final PhpDocComment comment = getDocComment(context);
    if (comment == null) {
      return null;
    }
    for (final PhpDocTag tag : comment.getTagElementsByName(TAG)) {
      final String value = tag.getTagValue();
      return StringUtil.isNotEmpty(value) ? Language.findLanguageByID(value) : null;
    }
    return null;
  }

}
