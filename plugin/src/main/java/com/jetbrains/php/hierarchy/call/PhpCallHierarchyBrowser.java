/*
 * Defines the PHP call hierarchy browser window, which holds a callee tree and a caller tree and
 * supplies the tree structure, element lookup and node ordering for each. createTrees registers
 * both trees under their view keys. When a view is shown, createHierarchyTreeStructure builds the
 * matching structure for the chosen function and the browser's current scope type, and
 * getElementFromDescriptor maps a selected node back to its PSI element.
 */
package com.jetbrains.php.hierarchy.call;

import com.intellij.ide.hierarchy.CallHierarchyBrowserBase;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.PopupHandler;
import com.jetbrains.php.hierarchy.PhpHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.Function;

import java.util.Comparator;
import java.util.Map;

import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;

public class PhpCallHierarchyBrowser extends CallHierarchyBrowserBase {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.hierarchy.call.FlexCallHierarchyBrowser");

  public PhpCallHierarchyBrowser(Project project, PsiElement method) {
    super(project, method);
  }

  /**
   * Both trees share the popup menu group registered under the PhpCallHierarchyPopupMenu action
   * ID. In each tree the base-on-this-method action is bound to the same shortcut set as the IDE's
   * standard call hierarchy action.
   */
  protected void createTrees(@NotNull final Map<String, JTree> trees) {
    final ActionGroup group = (ActionGroup)ActionManager.getInstance().getAction("PhpCallHierarchyPopupMenu");
    final CallHierarchyBrowserBase.BaseOnThisMethodAction baseOnThisMethodAction = new CallHierarchyBrowserBase.BaseOnThisMethodAction();

    final JTree tree1 = createTree(false);
    PopupHandler.installPopupHandler(tree1, group, ActionPlaces.CALL_HIERARCHY_VIEW_POPUP, ActionManager.getInstance());
    baseOnThisMethodAction.registerCustomShortcutSet(ActionManager.getInstance().getAction(IdeActions.ACTION_CALL_HIERARCHY).getShortcutSet(), tree1);
    trees.put(CallHierarchyBrowserBase.CALLEE_TYPE, tree1);

    final JTree tree2 = createTree(false);
    PopupHandler.installPopupHandler(tree2, group, ActionPlaces.CALL_HIERARCHY_VIEW_POPUP, ActionManager.getInstance());
    baseOnThisMethodAction.registerCustomShortcutSet(ActionManager.getInstance().getAction(IdeActions.ACTION_CALL_HIERARCHY).getShortcutSet(), tree2);
    trees.put(CallHierarchyBrowserBase.CALLER_TYPE, tree2);
   }

  protected boolean isApplicableElement(@NotNull final PsiElement element) {
      return element instanceof Function;
  }

  /**
   * The cast to Function relies on isApplicableElement having accepted the element. A type key
   * other than the caller and callee keys is logged as an error and yields null.
   */
  protected HierarchyTreeStructure createHierarchyTreeStructure(@NotNull final String typeName, @NotNull final PsiElement psiElement) {
    if (CallHierarchyBrowserBase.CALLER_TYPE.equals(typeName)) {
        return new PhpCallerMethodsTreeStructure(myProject, (Function)psiElement, getCurrentScopeType());
      } else
      if (CallHierarchyBrowserBase.CALLEE_TYPE.equals(typeName)) {
        return new PhpCalleeMethodsTreeStructure(myProject, (Function)psiElement, getCurrentScopeType());
      }
      else {
        LOG.error("unexpected type: " + typeName);
        return null;
      }
  }

  /**
   * Returns the descriptor's enclosing element, which is the function or method the node stands
   * for, and returns null for any other descriptor type.
   */
  protected PsiElement getElementFromDescriptor(@NotNull final HierarchyNodeDescriptor descriptor) {
    if(descriptor instanceof PhpCallHierarchyNodeDescriptor) {
        PhpCallHierarchyNodeDescriptor nodeDescriptor = (PhpCallHierarchyNodeDescriptor) descriptor;
        return nodeDescriptor.getEnclosingElement();
    }
    return null;
  }

  protected Comparator<NodeDescriptor> getComparator() {
      return PhpHierarchyUtils.getComparator(myProject);
  }
}
