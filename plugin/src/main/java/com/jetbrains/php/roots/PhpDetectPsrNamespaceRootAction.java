/*
 * Menu action that runs PSR namespace-root detection on the current project and shows a
 * notification. It picks the "finished" message when detection returns true and the "no new roots"
 * message otherwise, and does nothing when the event has no project.
 */
package com.jetbrains.php.roots;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;

public class PhpDetectPsrNamespaceRootAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
    Project project = CommonDataKeys.PROJECT.getData(e.getDataContext());
    if (project == null) return;
    boolean found = PhpPsrNamespaceRootDetector.detectNamespaceRoots(project);
    String messageId = found ? "actions.detect.namespace.roots.finished" : "actions.detect.namespace.roots.no.new.roots.detected";
    PhpPsrNamespaceNotifier.showNotificationByMessageId(project, messageId);
  }
}
