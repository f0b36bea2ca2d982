/*
 * Action that navigates to the PSI element in its data context, enabled only when that element is
 * navigable and can navigate now.
 */
package com.jetbrains.php.profiler.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.util.ui.UIUtil;

public class ProfilerJumpToSourceAction extends AnAction {
  /**
   * Repeats the checks from update and returns silently if either fails. Navigation with focus
   * then runs on the event dispatch thread, at once if the action already runs there, otherwise
   * queued.
   */
  @Override
  public void actionPerformed(AnActionEvent e) {
    PsiElement psiElement = e.getData(CommonDataKeys.PSI_ELEMENT);
    if (!(psiElement instanceof Navigatable)) {
      return;
    }
    final Navigatable navigatable = (Navigatable)psiElement;
    if (!navigatable.canNavigate()) {
      return;
    }
    UIUtil.invokeLaterIfNeeded(new Runnable() {
      @Override
      public void run() {
        navigatable.navigate(true);
      }
    });
  }

  @Override
  public void update(AnActionEvent e) {
    PsiElement psiElement = e.getData(CommonDataKeys.PSI_ELEMENT);
    e.getPresentation().setEnabled(psiElement instanceof Navigatable && ((Navigatable) psiElement).canNavigate());
  }
}
