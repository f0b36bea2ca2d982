// Stand-in for the IDE platform's TemplateLanguageErrorFilter: in the IDE it hides errors of a template's data and sub
// languages that sit at template code; here it hides none and only knows the sub languages.
package com.intellij.codeInsight.highlighting;

import com.intellij.lang.Language;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

import java.util.Set;

public abstract class TemplateLanguageErrorFilter extends HighlightErrorFilter {
  private final Set<String> myKnownSubLanguageIds;

  protected TemplateLanguageErrorFilter(@NotNull TokenSet templateExpressionStartTokens,
                                        @NotNull Class<? extends TemplateLanguageFileViewProvider> templateFileViewProviderClass,
                                        String @NotNull ... knownSubLanguageIds) {
    myKnownSubLanguageIds = Set.of(knownSubLanguageIds);
  }

  protected boolean isKnownSubLanguage(@NotNull Language language) {
    for (Language l = language; l != null; l = l.getBaseLanguage()) {
      if (myKnownSubLanguageIds.contains(l.getID())) return true;
    }
    return false;
  }

  @Override
  public boolean shouldHighlightErrorElement(@NotNull PsiErrorElement element) {
    return true;
  }
}
