// Stand-in for the IDE platform's RunLineMarkerContributor: puts run markers in the gutter.
package com.intellij.execution.lineMarker;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.psi.PsiElement;

import java.util.function.Function;

import javax.swing.Icon;

public abstract class RunLineMarkerContributor {
  /** Tooltip for a run-test marker (here: a fixed text). */
  protected static final Function<PsiElement, String> RUN_TEST_TOOLTIP_PROVIDER = element -> "Run Test";

  public abstract Info getInfo(PsiElement element);

  /** Icon showing the last result of the test at the url (here: no results are kept, so none). */
  protected static Icon getTestStateIcon(String url, com.intellij.openapi.project.Project project, boolean isClass) {
    return null;
  }

  public static class Info {
    public final Icon icon;
    public final AnAction[] actions;
    public final Function<? super PsiElement, String> tooltipProvider;

    public Info(Icon icon, AnAction[] actions, Function<? super PsiElement, String> tooltipProvider) {
      this.icon = icon;
      this.actions = actions;
      this.tooltipProvider = tooltipProvider;
    }
  }
}
