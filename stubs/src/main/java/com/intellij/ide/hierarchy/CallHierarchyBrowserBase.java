// Stand-in for the IDE platform's CallHierarchyBrowserBase: the caller/callee hierarchy view.
package com.intellij.ide.hierarchy;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

/**
 * Caller/callee view; its base here builds no UI.
 */
public abstract class CallHierarchyBrowserBase extends HierarchyBrowserBaseEx {
  public static final String CALLEE_TYPE = "Callees of {0}";
  public static final String CALLER_TYPE = "Callers of {0}";

  protected CallHierarchyBrowserBase(Project project, PsiElement method) {
    super(project, method);
  }

  public class BaseOnThisMethodAction extends BaseOnThisElementAction {
  }
}
