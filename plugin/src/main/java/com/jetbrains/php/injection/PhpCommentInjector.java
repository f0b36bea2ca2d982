/*
 * Chooses the injected language for an element from the first @lang tag of its PhpDoc comment,
 * found through getDocComment, by looking the tag value up as a language ID.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.Language;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCommentInjector extends PhpInjectorBase {

  @Override
  public @Nullable Language doGetInjectedLanguage(@NotNull PsiElement context) {
    final PhpDocComment injectionContext = getDocComment(context);

    if (injectionContext != null) {

      final PhpDocTag[] languages = injectionContext.getTagElementsByName("@lang");
      final PhpDocTag phpLanguage = ArrayUtil.getFirstElement(languages);

      if (phpLanguage != null) {
        final String phpLanguageName = phpLanguage.getTagValue();

        // No doc comment, no @lang tag, an empty value or an unknown ID all give null, meaning no
        // language from this source.
        if (StringUtil.isNotEmpty(phpLanguageName)) {
          return Language.findLanguageByID(phpLanguageName);
        }
      }
    }
    return null;
  }
}
