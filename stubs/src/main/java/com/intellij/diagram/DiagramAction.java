// Stand-in for the IDE platform's DiagramAction: diagram commands; a change runs as one named command.
package com.intellij.diagram;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.psi.PsiElement;

import java.util.concurrent.Callable;

public abstract class DiagramAction extends AnAction {
  /** Runs the change and returns its result; a failure gives null. */
  public static <T> T performCommand(DiagramBuilder builder, Callable<T> callable, String commandName, String groupId,
                                     PsiElement... affectedElements) {
    try {
      return callable.call();
    }
    catch (Exception e) {
      return null;
    }
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
