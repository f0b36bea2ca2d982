// Stand-in for the IDE platform's CompletionLocation: where a completion runs, for weighers.
package com.intellij.codeInsight.completion;

import org.jetbrains.annotations.NotNull;

public class CompletionLocation {
  private final CompletionParameters myParameters;

  public CompletionLocation(@NotNull CompletionParameters parameters) {
    myParameters = parameters;
  }

  public @NotNull CompletionParameters getCompletionParameters() {
    return myParameters;
  }
}
