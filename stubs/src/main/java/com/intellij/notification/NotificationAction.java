// Stand-in for the IDE platform's NotificationAction: an action offered in a notification.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public abstract class NotificationAction extends AnAction {
  protected NotificationAction(String text) {
    super(text);
  }

  /** Runs the two-argument form; no notification is known here. */
  @Override
  public void actionPerformed(AnActionEvent e) {
    actionPerformed(e, null);
  }

  public void actionPerformed(AnActionEvent e, Notification notification) {
  }

  public static NotificationAction createSimpleExpiring(String text, Runnable action) {
    return new NotificationAction(text) {
      @Override
      public void actionPerformed(AnActionEvent e) {
        action.run();
      }
    };
  }
}
