// Stand-in for the IDE platform's AnActionButtonUpdater: says whether a toolbar button of a decorated list or table is enabled.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnActionEvent;

public interface AnActionButtonUpdater {
  boolean isEnabled(AnActionEvent e);
}
