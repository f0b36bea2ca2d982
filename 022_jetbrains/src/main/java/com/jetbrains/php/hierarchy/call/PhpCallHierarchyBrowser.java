/*
 * Provides the PHP call hierarchy view on top of the platform's call hierarchy browser. It accepts
 * only Function elements and builds two trees, one for callees and one for callers. The base class
 * first calls createTrees, which registers the trees under CALLEE_TYPE and CALLER_TYPE. It then
 * calls createHierarchyTreeStructure with the same keys to fill each tree from a matching tree
 * structure. Nodes map back to PSI through their descriptor's enclosing element, and node order
 * follows the project's hierarchy sort setting.
 */
package com.jetbrains.php.hierarchy.call;

import com.intellij.ide.hierarchy.CallHierarchyBrowserBase;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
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

  public PhpCallHierarchyBrowser(final Project project, final PsiElement method) {
    super(project, method);
  }

  /**
   * Both trees get the same popup group and reuse the CallHierarchy action's shortcut for
   * re-rooting on the selected method. The keys put into the map must match the ones
   * createHierarchyTreeStructure switches on.
   */
  protected void createTrees(@NotNull final Map<String, JTree> trees) {
    ActionGroup group = (ActionGroup)ActionManager.getInstance().getAction("PhpCallHierarchyPopupMenu");
    final BaseOnThisMethodAction baseOnThisAction = new BaseOnThisMethodAction();

    JTree tree = createTree(false);
    PopupHandler.installPopupHandler(tree, group, "CallHierarchyViewPopup", ActionManager.getInstance());
    baseOnThisAction.registerCustomShortcutSet(ActionManager.getInstance().getAction("CallHierarchy").getShortcutSet(), tree);
    trees.put(CALLEE_TYPE, tree);

    tree = createTree(false);
    PopupHandler.installPopupHandler(tree, group, "CallHierarchyViewPopup", ActionManager.getInstance());
    baseOnThisAction.registerCustomShortcutSet(ActionManager.getInstance().getAction("CallHierarchy").getShortcutSet(),
                                               tree);
    trees.put(CALLER_TYPE, tree);
  }

  protected boolean isApplicableElement(@NotNull final PsiElement element) {
    return element instanceof Function;
  }

  /**
   * The cast to Function relies on isApplicableElement having admitted only functions. Any key
   * other than the two registered in createTrees is logged as an error and yields null.
   */
  protected HierarchyTreeStructure createHierarchyTreeStructure(@NotNull final String typeName, @NotNull final PsiElement psiElement) {
    if (CALLER_TYPE.equals(typeName)) {
      return new PhpCallerMethodsTreeStructure(myProject, (Function) psiElement, getCurrentScopeType());
    }
    else if (CALLEE_TYPE.equals(typeName)) {
      return new PhpCalleeMethodsTreeStructure(myProject, (Function) psiElement, getCurrentScopeType());
    }
    else {
      LOG.error("unexpected type: " + typeName);
      return null;
    }
  }

  /**
   * Only PhpCallHierarchyNodeDescriptor nodes resolve to an element; any other descriptor maps to
   * null.
   */
  protected PsiElement getElementFromDescriptor(@NotNull final HierarchyNodeDescriptor descriptor) {
    if (descriptor instanceof PhpCallHierarchyNodeDescriptor) {
      final PhpCallHierarchyNodeDescriptor nodeDescriptor = (PhpCallHierarchyNodeDescriptor)descriptor;
      return nodeDescriptor.getEnclosingElement();
    }
    return null;
  }

  protected Comparator<NodeDescriptor> getComparator() {
    return PhpHierarchyUtils.getComparator(myProject);
  }
}
