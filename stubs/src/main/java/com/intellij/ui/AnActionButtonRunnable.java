// Stand-in for the IDE platform's AnActionButtonRunnable: what a toolbar button of a decorated list or table does.
package com.intellij.ui;

public interface AnActionButtonRunnable {
  void run(AnActionButton button);
}
