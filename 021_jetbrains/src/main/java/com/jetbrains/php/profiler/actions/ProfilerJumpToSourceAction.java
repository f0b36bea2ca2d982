/*
 * Editor action that jumps to the PSI element carried by the action event, provided the element is
 * navigatable and reports it can navigate. update enables the action under the same test that
 * actionPerformed checks before navigating.
 */
package com.jetbrains.php.profiler.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.util.ui.UIUtil;

public class ProfilerJumpToSourceAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
    PsiElement psiElement = e.getData(LangDataKeys.PSI_ELEMENT);
    if (psiElement instanceof Navigatable) {
      final Navigatable navigatable = (Navigatable) psiElement;
      if (navigatable.canNavigate()) {
        // Navigation must run on the UI thread: invokeLaterIfNeeded runs it at once when already
        // there, otherwise schedules it.
        UIUtil.invokeLaterIfNeeded(new Runnable() {
          @Override
          public void run() {
            // true asks the opened editor to take focus.
            navigatable.navigate(true);
          }
        });
      }
    }
  }

  @Override
  public void update(AnActionEvent e) {
    PsiElement psiElement = e.getData(LangDataKeys.PSI_ELEMENT);
    e.getPresentation().setEnabled(psiElement instanceof Navigatable && ((Navigatable)psiElement).canNavigate());
  }
}
