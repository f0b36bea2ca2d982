// Stand-in for the IDE platform's PsiElementListNavigator: lets the user pick one of several targets to go to (nothing is shown here).
package com.intellij.codeInsight.daemon.impl;

import com.intellij.psi.NavigatablePsiElement;

import javax.swing.ListCellRenderer;
import java.awt.event.MouseEvent;

public final class PsiElementListNavigator {
  private PsiElementListNavigator() {
  }

  /** With one target it is opened at once; more would be offered in a popup, which there is none of here. */
  public static void openTargets(MouseEvent e, NavigatablePsiElement[] targets, String title, String findUsagesTitle,
                                 ListCellRenderer<?> listRenderer) {
    if (targets.length == 1 && targets[0].canNavigate()) targets[0].navigate(true);
  }
}
