// Stand-in for the IDE platform's Messages: modal message dialogs (here: each is printed, title and text, and answered as
// no one could answer it).
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public class Messages {
  /** No one can answer here: the answer is Cancel. */
  public static int showYesNoCancelDialog(@Nullable Project project, String message, String title, javax.swing.Icon icon) {
    show(title, message);
    return CANCEL;
  }

  public static void showWarningDialog(@Nullable Project project, String message, String title) {
    show(title, message);
  }

  /** Answers No (1): it is printed. */
  public static int showYesNoDialog(@Nullable Project project, String message, String title, String yesText, String noText,
                                    javax.swing.Icon icon) {
    show(title, message);
    return NO;
  }

  /** The index of the option chosen; with no one to ask, -1 as for a closed dialog. */
  public static int showDialog(@Nullable Project project, String message, String title, String[] options, int defaultOptionIndex,
                               javax.swing.Icon icon) {
    show(title, message);
    return -1;
  }

  public static int showYesNoDialog(@Nullable Project project, String message, String title, javax.swing.Icon icon) {
    show(title, message);
    return 1;
  }

  public static void showMessageDialog(@Nullable Project project, String message, String title, javax.swing.Icon icon) {
    show(title, message);
  }

  public static javax.swing.Icon getErrorIcon() {
    return null;
  }

  /** No one answers here: No. */
  public static int showYesNoDialog(String message, String title, javax.swing.Icon icon) {
    show(title, message);
    return NO;
  }

  /** Sets up a text pane to show message HTML. */
  public static void configureMessagePaneUi(javax.swing.JTextPane pane, String message) {
    pane.setContentType("text/html");
    pane.setEditable(false);
    pane.setText(message);
  }

  /** No one answers here: Cancel. */
  public static int showOkCancelDialog(java.awt.Component parent, String message, String title, javax.swing.Icon icon) {
    show(title, message);
    return CANCEL;
  }

  public static javax.swing.Icon getQuestionIcon() {
    return null;
  }

  public static void showErrorDialog(@Nullable Project project, String message, String title) {
    show(title, message);
  }

  public static javax.swing.Icon getInformationIcon() {
    return null;
  }


  public static final int YES = 0;
  public static final int OK = 0;
  public static final int NO = 1;
  public static final int CANCEL = 2;

  public static void showWarningDialog(java.awt.Component parent, String message, String title) {
    show(title, message);
  }

  public static void showErrorDialog(String message, String title) {
    show(title, message);
  }

  public static void showErrorDialog(java.awt.Component parent, String message, String title) {
    show(title, message);
  }

  /** Answers Cancel: it is printed. */
  public static int showYesNoCancelDialog(java.awt.Component parent, String message, String title, String yesText, String noText,
                                          String cancelText, javax.swing.Icon icon) {
    show(title, message);
    return CANCEL;
  }

  public static javax.swing.Icon getWarningIcon() {
    return null;
  }

  /** Asks for a line of text; it is printed here, so the answer is null (cancelled). */
  public static String showInputDialog(@Nullable Project project, String message, String title, javax.swing.Icon icon) {
    show(title, message);
    return null;
  }

  public static void showErrorDialog(java.awt.Component component, String message) {
    show("Error", message);
  }

  /** Nothing is asked here: the answer is null, as if cancelled. */
  public static String showInputDialog(java.awt.Component parent, String message, String title, javax.swing.Icon icon) {
    show(title, message);
    return null;
  }

  public static void showInfoMessage(@Nullable Project project, String message, String title) {
    show(title, message);
  }

  /** Opens clicked links in the pane; here links stay inert. */
  public static void installHyperlinkSupport(javax.swing.JTextPane pane) {
  }

  /** What the IDE's dialog shows: its title and text, printed. */
  private static void show(String title, String message) {
    System.out.println(title == null || title.isEmpty() ? message : title + ": " + message);
  }
}
