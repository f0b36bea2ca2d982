// Stand-in for the IDE platform's CompletionService: knows the completion now running; none runs here.
package com.intellij.codeInsight.completion;

import org.jetbrains.annotations.Nullable;

public class CompletionService {
  private static final CompletionService INSTANCE = new CompletionService();

  public static CompletionService getCompletionService() {
    return INSTANCE;
  }

  public @Nullable CompletionProcess getCurrentCompletion() {
    return null;
  }
}
