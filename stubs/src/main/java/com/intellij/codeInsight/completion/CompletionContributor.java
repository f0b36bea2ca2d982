// Stand-in for the IDE platform's CompletionContributor: providers registered by pattern, run where the caret's
// leaf matches.
package com.intellij.codeInsight.completion;

import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public abstract class CompletionContributor {
  private record Registration(CompletionType type, ElementPattern<? extends PsiElement> place,
                              CompletionProvider<CompletionParameters> provider) {
  }

  private final List<Registration> myRegistrations = new ArrayList<>();

  public final void extend(@NotNull CompletionType type, @NotNull ElementPattern<? extends PsiElement> place,
                           @NotNull CompletionProvider<CompletionParameters> provider) {
    myRegistrations.add(new Registration(type, place, provider));
  }

  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    for (Registration registration : myRegistrations) {
      ProcessingContext context = new ProcessingContext();
      if (registration.type() == CompletionType.BASIC && registration.place().accepts(parameters.getPosition(), context)) {
        registration.provider().addCompletions(parameters, context, result);
        if (result.isStopped()) return;
      }
    }
  }

  /** Called before completion starts, e.g. to change the text put at the caret. */
  public void beforeCompletion(@NotNull CompletionInitializationContext context) {
  }

  /** The keys bound to an action, for hints; no keymap is known here. */
  public static @NotNull String getActionShortcut(@NotNull String actionId) {
    return "";
  }
}
