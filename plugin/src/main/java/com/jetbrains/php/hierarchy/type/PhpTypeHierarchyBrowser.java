/*
 * Adapts the IDE's type hierarchy browser to PHP classes. createTrees registers three trees under
 * the type, supertypes and subtypes keys, createHierarchyTreeStructure maps the same keys to the
 * matching PHP tree structure, and getElementFromDescriptor turns nodes back into PhpClass
 * elements. Nodes are ordered by the comparator from PhpHierarchyUtils, and only PhpClass elements
 * are accepted as a hierarchy base.
 */
package com.jetbrains.php.hierarchy.type;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.ide.hierarchy.TypeHierarchyBrowserBase;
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
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Comparator;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;

class PhpTypeHierarchyBrowser extends TypeHierarchyBrowserBase {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.hierarchy.type.PhpTypeHierarchyBrowser");

  public PhpTypeHierarchyBrowser(final Project project, final PsiElement element) {
    super(project, element);
  }

  protected boolean isInterface(PsiElement psiElement) {
    return psiElement instanceof PhpClass && ((PhpClass)psiElement).isInterface();
  }

  /**
   * Any PhpClass counts as deletable, whether it is a class or an interface.
   */
  protected boolean canBeDeleted(PsiElement psiElement) {
    return psiElement instanceof PhpClass;
  }

  protected String getQualifiedName(final PsiElement psiElement) {
    // Yields the short class name, or an empty string for anything that is not a PhpClass.
    return psiElement instanceof PhpClass ? ((PhpClass)psiElement).getName() : "";
  }

  @Override
  protected void createTrees(@NotNull Map<String, JTree> trees) {
    // The popup menu group is looked up by its registered id and cast, and one
    // BaseOnThisTypeAction instance serves all three trees.
    ActionGroup group = (ActionGroup) ActionManager.getInstance().getAction("PhpTypeHierarchyPopupMenu");

    TypeHierarchyBrowserBase.BaseOnThisTypeAction baseOnThisTypeAction = new BaseOnThisTypeAction();

    // Each tree gets the same popup group and the shortcut of the IDE's type hierarchy action; its
    // map key must match a key handled in createHierarchyTreeStructure.
    JTree tree1 = createTree(true);
    PopupHandler.installPopupHandler(tree1, group, ActionPlaces.TYPE_HIERARCHY_VIEW_POPUP, ActionManager.getInstance());
    baseOnThisTypeAction.registerCustomShortcutSet(ActionManager.getInstance().getAction(IdeActions.ACTION_TYPE_HIERARCHY).getShortcutSet(), tree1);
    trees.put(TYPE_HIERARCHY_TYPE, tree1);

    JTree tree2 = createTree(true);
    PopupHandler.installPopupHandler(tree2, group, ActionPlaces.TYPE_HIERARCHY_VIEW_POPUP, ActionManager.getInstance());
    baseOnThisTypeAction.registerCustomShortcutSet(ActionManager.getInstance().getAction(IdeActions.ACTION_TYPE_HIERARCHY).getShortcutSet(), tree2);
    trees.put(SUPERTYPES_HIERARCHY_TYPE, tree2);

    JTree tree3 = createTree(true);
    PopupHandler.installPopupHandler(tree3, group, ActionPlaces.TYPE_HIERARCHY_VIEW_POPUP, ActionManager.getInstance());
    baseOnThisTypeAction.registerCustomShortcutSet(ActionManager.getInstance().getAction(IdeActions.ACTION_TYPE_HIERARCHY).getShortcutSet(), tree3);
    trees.put(SUBTYPES_HIERARCHY_TYPE, tree3);
  }

    @Override
  protected JPanel createLegendPanel() {
    // No legend panel is supplied for this browser.
    return null;
  }

  protected PsiElement getElementFromDescriptor(@NotNull HierarchyNodeDescriptor descriptor) {
    // Descriptors of any other class give null.
    if (!(descriptor instanceof PhpTypeHierarchyNodeDescriptor)) return null;
    return ((PhpTypeHierarchyNodeDescriptor)descriptor).getPhpClass();
  }

  protected boolean isApplicableElement(@NotNull PsiElement element) {
    return element instanceof PhpClass;
  }

  /**
   * The casts rely on the element being a PhpClass, the same test isApplicableElement applies; an
   * unknown key logs an error and gives null.
   */
  protected HierarchyTreeStructure createHierarchyTreeStructure(@NotNull String typeName, @NotNull PsiElement psiElement) {
    if (SUPERTYPES_HIERARCHY_TYPE.equals(typeName)) {
      return new PhpSupertypesHierarchyTreeStructure(myProject, (PhpClass)psiElement);
    }
    else if (SUBTYPES_HIERARCHY_TYPE.equals(typeName)) {
      return new PhpSubtypesHierarchyTreeStructure(myProject, (PhpClass)psiElement);
    }
    else if (TYPE_HIERARCHY_TYPE.equals(typeName)) {
      return new PhpTypeHierarchyTreeStructure(myProject, (PhpClass)psiElement);
    }
    else {
      LOG.error("unexpected type: " + typeName);
      return null;
    }
  }

  @Override
  protected Comparator<NodeDescriptor> getComparator() {
    return PhpHierarchyUtils.getComparator(myProject);
  }
}
