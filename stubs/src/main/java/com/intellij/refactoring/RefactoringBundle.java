// Stand-in for the IDE platform's RefactoringBundle: the refactoring message texts it is asked for (read from
// messages/RefactoringBundle.properties).
package com.intellij.refactoring;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class RefactoringBundle {
  private RefactoringBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    try {
      return MessageFormat.format(ResourceBundle.getBundle("messages.RefactoringBundle").getString(key), params);
    }
    catch (MissingResourceException e) {
      return key;
    }
  }

  /**
   * Fixed English here; the platform reads these texts from its message bundle, so they follow the
   * IDE language.
   */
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
