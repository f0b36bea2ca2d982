/*
 * IDE action that runs PSR namespace root detection for the event's project, then shows a
 * notification whose message depends on whether detection reported success.
 */
package com.jetbrains.php.roots;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

public class PhpDetectPsrNamespaceRootAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
    Project project = e.getProject();

    // Without a project there is nothing to scan, so the action does nothing.
    if (project == null) {
      return;
    }

    boolean result = PhpPsrNamespaceRootDetector.detectNamespaceRoots(project);

    // A true result selects the finished message and false selects the no-new-roots message.
    final String messageId =
      result ? "actions.detect.namespace.roots.finished"
             : "actions.detect.namespace.roots.no.new.roots.detected";
    PhpPsrNamespaceNotifier.showNotificationByMessageId(project, messageId);
  }
}
