// Stand-in for the IDE platform's Messages: modal message dialogs (here: none is shown).
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public class Messages {
  public static void showErrorDialog(@Nullable Project project, String message, String title) {
  }
}
