// Stand-in for the IDE platform's RefactoringBundle: refactoring messages (the key itself stands for the text).
package com.intellij.refactoring;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RefactoringBundle {
  private RefactoringBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }

  public static @NotNull String getCannotRefactorMessage(@Nullable String message) {
    return "Cannot perform refactoring." + (message == null ? "" : "\n" + message);
  }

  public static @NotNull String getSearchInCommentsAndStringsText() {
    return "Search in comments and strings";
  }

  public static @NotNull String getSearchForTextOccurrencesText() {
    return "Search for text occurrences";
  }
}
