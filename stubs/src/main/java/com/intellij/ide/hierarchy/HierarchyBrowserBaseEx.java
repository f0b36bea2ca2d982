// Stand-in for the IDE platform's HierarchyBrowserBaseEx: a hierarchy view with one tree per kind and a scope; no UI here.
package com.intellij.ide.hierarchy;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * changeView only records the view type, asking the subclass for trees while none are held; no
 * tree structure is built or refreshed, unlike the platform.
 */
public abstract class HierarchyBrowserBaseEx implements HierarchyBrowser {
  public static final String SCOPE_PROJECT = "Production";
  public static final String SCOPE_ALL = "All";
  public static final String SCOPE_CLASS = "This Class";
  public static final String SCOPE_TEST = "Test";

  protected final Project myProject;
  private final PsiElement myElement;
  private final Map<String, JTree> myTrees = new HashMap<>();
  private String myCurrentViewType;
  private String myScopeType = SCOPE_ALL;

  protected HierarchyBrowserBaseEx(Project project, PsiElement element) {
    myProject = project;
    myElement = element;
  }

  protected abstract void createTrees(Map<String, JTree> trees);

  protected abstract boolean isApplicableElement(PsiElement element);

  protected abstract HierarchyTreeStructure createHierarchyTreeStructure(String type, PsiElement psiElement);

  protected abstract PsiElement getElementFromDescriptor(HierarchyNodeDescriptor descriptor);

  protected abstract Comparator<NodeDescriptor> getComparator();

  protected JTree createTree(boolean dndAware) {
    return new JTree();
  }

  protected JPanel createLegendPanel() {
    return null;
  }

  protected PsiElement getHierarchyBase() {
    return myElement;
  }

  protected String getCurrentScopeType() {
    return myScopeType;
  }

  public String getCurrentViewType() {
    return myCurrentViewType;
  }

  public void changeView(String typeName) {
    if (myTrees.isEmpty()) createTrees(myTrees);
    myCurrentViewType = typeName;
  }

  /**
   * A new empty panel on each call, not the platform's panel of trees.
   */
  @Override
  public JComponent getComponent() {
    return new JPanel();
  }

  /** Re-roots the view at the selected node's element; nothing is selected without a UI. */
  public class BaseOnThisElementAction extends AnAction {
    @Override
    public void actionPerformed(AnActionEvent e) {
    }
  }
}
