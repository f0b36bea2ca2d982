// Stand-in for the IDE platform's Messages: modal message dialogs (here: none is shown).
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public class Messages {
  public static void showWarningDialog(@Nullable Project project, String message, String title) {
  }

  /** Answers No (1): nothing is shown. */
  public static int showYesNoDialog(@Nullable Project project, String message, String title, javax.swing.Icon icon) {
    return 1;
  }

  public static void showMessageDialog(@Nullable Project project, String message, String title, javax.swing.Icon icon) {
  }

  public static javax.swing.Icon getErrorIcon() {
    return null;
  }

  public static javax.swing.Icon getQuestionIcon() {
    return null;
  }

  public static void showErrorDialog(@Nullable Project project, String message, String title) {
  }

  public static javax.swing.Icon getInformationIcon() {
    return null;
  }

  public static javax.swing.Icon getWarningIcon() {
    return null;
  }

  /** Asks for a line of text; nothing is shown here, so the answer is null (cancelled). */
  public static String showInputDialog(@Nullable Project project, String message, String title, javax.swing.Icon icon) {
    return null;
  }

  public static void showErrorDialog(java.awt.Component component, String message) {
  }
}
