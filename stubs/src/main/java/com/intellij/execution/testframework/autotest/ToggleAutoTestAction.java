// Stand-in for the IDE platform's ToggleAutoTestAction: the toolbar toggle that reruns tests on changes.
package com.intellij.execution.testframework.autotest;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class ToggleAutoTestAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
