// Stand-in for the IDE platform's Messages: message dialogs; here nothing is shown.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

public class Messages {
  public static final int OK = 0;
  public static final int YES = 0;

  public static void showWarningDialog(Project project, String message, String title) {
  }
}
