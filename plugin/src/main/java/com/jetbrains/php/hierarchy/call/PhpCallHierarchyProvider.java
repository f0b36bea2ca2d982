/*
 * Connects the PHP call hierarchy to the IDE: the target is the function picked from the data
 * context, a browser is created in that target's project, and each activated browser switches to
 * the caller view.
 */
package com.jetbrains.php.hierarchy.call;

import com.intellij.ide.hierarchy.CallHierarchyBrowserBase;
import com.intellij.ide.hierarchy.HierarchyBrowser;
import com.intellij.ide.hierarchy.HierarchyProvider;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.hierarchy.PhpHierarchyUtils;

public class PhpCallHierarchyProvider implements HierarchyProvider {
  public PsiElement getTarget(DataContext dataContext) {
    return PhpHierarchyUtils.getFunction(dataContext);
  }
  public HierarchyBrowser createHierarchyBrowser(PsiElement target) {
    return new PhpCallHierarchyBrowser(target.getProject(), target);
  }

  public void browserActivated(HierarchyBrowser hierarchyBrowser) {
    ((PhpCallHierarchyBrowser)hierarchyBrowser).changeView(CallHierarchyBrowserBase.CALLER_TYPE);
  }
}
