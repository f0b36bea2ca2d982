/*
 * Offers PHP variable completions only while completing inside an injected fragment whose host is
 * a Blade injection host; elsewhere it adds nothing. A typed leading "$" is stripped from the
 * prefix matcher so variables match by name, and each non-null variant from
 * VariableImpl.getVariableVariants is added.
 */
package com.jetbrains.php.blade.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.blade.psi.BladePsiLanguageInjectionHost;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;

import org.jetbrains.annotations.NotNull;

/**
 * Completes PHP variables in fragments injected into Blade injection hosts.
 **/
class BladeIntroducedVariablesCompletionProvider extends CompletionProvider<CompletionParameters> {

  protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {

    final PsiElement originalPosition = parameters.getOriginalPosition();
    final PsiFile originalFile = parameters.getOriginalFile();

    // A null original position or a file that is not an injected fragment ends completion here
    // with no items.
    if (originalPosition != null && InjectedLanguageManager.getInstance(originalFile.getProject()).isInjectedFragment(originalFile)) {
      final PsiLanguageInjectionHost host = InjectedLanguageManager.getInstance(parameters.getEditor().getProject()).
        getInjectionHost(originalPosition);
      if (!(host instanceof BladePsiLanguageInjectionHost)) return;

      // match variables without the leading "$"
      final String prefix = result.getPrefixMatcher().getPrefix();
      if (prefix.startsWith("$")) {
        // For example the prefix "$us" becomes "us", which then matches the returned variants.
        result = result.withPrefixMatcher(prefix.substring(1));
      }

      CompletionResultSet finalResult = result;
      LookupElement[] phpVariables = VariableImpl.getVariableVariants(parameters.getPosition(), parameters.getOriginalPosition(), false);
      for (LookupElement variable : phpVariables) {
        // Null entries in the variants array are skipped rather than passed to the result set.
        if (variable != null) {
          finalResult.addElement(variable);
        }
      }
    }
  }
}
