/*
 * Adapts the platform's type hierarchy browser to PHP classes by creating three trees (class,
 * supertypes and subtypes) and mapping each tree kind name to a tree structure built from a
 * PhpClass. Each tree shares one popup menu group and one rebase action bound to the shortcut of
 * the "TypeHierarchy" action. Tree nodes are read back to classes through
 * PhpTypeHierarchyNodeDescriptor, and the PHP hierarchy comparator orders them. The casts to
 * PhpClass assume a PHP class, which is the only kind of element isApplicableElement accepts.
 */
package com.jetbrains.php.hierarchy.type;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.ide.hierarchy.TypeHierarchyBrowserBase;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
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

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

class PhpTypeHierarchyBrowser extends TypeHierarchyBrowserBase {
  /**
   * Used only to report a tree kind name that createHierarchyTreeStructure does not recognise.
   */
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.hierarchy.type.PhpTypeHierarchyBrowser");

  public PhpTypeHierarchyBrowser(Project project, PsiElement element) {
    super(project, element);
  }

  /**
   * Only a PHP interface gives true, and any other element, PHP or not, counts as a non-interface.
   */
  protected boolean isInterface(PsiElement psiElement) {
    return psiElement instanceof PhpClass && ((PhpClass) psiElement).isInterface();
  }

  /**
   * All three trees are set up the same way, and each is stored under its kind key. The same popup
   * group is installed on each tree, and the shortcut of the global "TypeHierarchy" action is
   * registered on each tree so that it runs the one shared BaseOnThisTypeAction.
   */
  protected void createTrees(@NotNull Map<String, JTree> trees) {
    @NonNls String ID = "PhpTypeHierarchyPopupMenu";
    // The cast assumes the action registered under this ID is an ActionGroup.
    final ActionGroup group = (ActionGroup) ActionManager.getInstance().getAction(ID);

    final BaseOnThisTypeAction baseOnThisType = new BaseOnThisTypeAction();

    {
      final JTree tree = createTree(true);
      PopupHandler.installPopupHandler(tree, group, "TypeHierarchyViewPopup", ActionManager.getInstance());
      baseOnThisType.registerCustomShortcutSet(ActionManager.getInstance().getAction("TypeHierarchy").getShortcutSet(), tree);
      trees.put(TYPE_HIERARCHY_TYPE, tree);
    }

    {
      final JTree tree = createTree(true);
      PopupHandler.installPopupHandler(tree, group, "TypeHierarchyViewPopup", ActionManager.getInstance());
      baseOnThisType.registerCustomShortcutSet(ActionManager.getInstance().getAction("TypeHierarchy").getShortcutSet(), tree);
      trees.put(SUPERTYPES_HIERARCHY_TYPE, tree);
    }
    {
      final JTree tree = createTree(true);
      PopupHandler.installPopupHandler(tree, group, "TypeHierarchyViewPopup", ActionManager.getInstance());
      baseOnThisType.registerCustomShortcutSet(ActionManager.getInstance().getAction("TypeHierarchy").getShortcutSet(), tree);
      trees.put(SUBTYPES_HIERARCHY_TYPE, tree);
    }
  }

  /**
   * No legend is shown for PHP hierarchies.
   */
  protected JPanel createLegendPanel() {
    return null;
  }

  /**
   * Any PHP class is accepted, with no further check on the class itself.
   */
  protected boolean canBeDeleted(PsiElement psiElement) {
    //TODO: add some PHP checks
    return psiElement instanceof PhpClass;
  }

  /**
   * The result is the class's getName value, and a non-class element gives an empty string.
   */
  protected String getQualifiedName(PsiElement psiElement) {
    if (psiElement instanceof PhpClass){
      return ((PhpClass)psiElement).getName();
    }
    return "";
  }

  /**
   * Descriptors of any other type give null, so only PHP nodes resolve to an element.
   */
  protected PsiElement getElementFromDescriptor(@NotNull HierarchyNodeDescriptor descriptor) {
    if (!(descriptor instanceof PhpTypeHierarchyNodeDescriptor)) {
      return null;
    }

    final PhpTypeHierarchyNodeDescriptor typeDescriptor = (PhpTypeHierarchyNodeDescriptor) descriptor;
    return typeDescriptor.getPhpClass();
  }

  protected boolean isApplicableElement(@NotNull PsiElement element) {
    return PhpClass.class.isInstance(element);
  }

  /**
   * Each of the three known kind names gets its own structure, and all are rooted at the given
   * class. For example, SUPERTYPES_HIERARCHY_TYPE gives a PhpSupertypesHierarchyTreeStructure. Any
   * other name is logged as an error and gives null.
   */
  protected HierarchyTreeStructure createHierarchyTreeStructure(@NotNull String typeName, @NotNull PsiElement psiElement) {
    if (SUPERTYPES_HIERARCHY_TYPE.equals(typeName)) {
      return new PhpSupertypesHierarchyTreeStructure(myProject, (PhpClass)psiElement);
    }
    if (SUBTYPES_HIERARCHY_TYPE.equals(typeName)) {
      return new PhpSubtypesHierarchyTreeStructure(myProject, (PhpClass)psiElement);
    }
    if (TYPE_HIERARCHY_TYPE.equals(typeName)) {
      return new PhpTypeHierarchyTreeStructure(myProject, (PhpClass)psiElement);
    }
    LOG.error("unexpected type: " + typeName);
    return null;
  }

  protected Comparator<NodeDescriptor> getComparator() {
    return PhpHierarchyUtils.getComparator(myProject);
  }
}
