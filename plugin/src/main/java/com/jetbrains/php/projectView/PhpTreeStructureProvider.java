/*
 * Adapts the project view for PHP files. When members are shown and indexes are ready, plain PHP
 * file nodes are swapped for PhpFileNode. getTopLevelElement maps an element to the tree element
 * that stands for it. getData supplies nothing.
 */
package com.jetbrains.php.projectView;

import com.intellij.ide.projectView.SelectableTreeStructureProvider;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.PsiFileNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PhpTreeStructureProvider
    implements SelectableTreeStructureProvider, DumbAware {

  @Override
  public PsiElement getTopLevelElement(PsiElement element) {
    PsiFile containingFile = element.getContainingFile();
    if (!(containingFile instanceof PhpFile)) {
      return null;
    }

    // Named ancestors are inserted at the front, so the list runs from outermost to innermost. The
    // walk stops once it reaches the file itself.
    final List<PsiElement> parents = new ArrayList<PsiElement>();
    PhpNamedElement container = PsiTreeUtil.getParentOfType(element, PhpNamedElement.class);
    while (container != null && !(container instanceof PhpFile)) {
      parents.add(0, container);
      container = PsiTreeUtil.getParentOfType(container, PhpNamedElement.class);
    }

    // Because of that order the outermost class or method wins. For an element in a method of a
    // class, the list is [class, method] and the class is returned.
    for (PsiElement parent : parents) {
      if (parent instanceof PhpClass) {
        return parent;
      }
      else if (parent instanceof Method) {
        return parent;
      }
    }

    // With no class or method, the nearest named ancestor is used; with no named ancestor at all,
    // the file.
    if (parents.size() > 0) {
      return parents.get(parents.size() - 1);
    }

    return containingFile;
  }

  @Override
  public Collection<AbstractTreeNode> modify(final AbstractTreeNode parent, final Collection<AbstractTreeNode> children, final ViewSettings settings) {
    if (!settings.isShowMembers()) {
      return children;
    }

    Project project = parent.getProject();
    // While indexes are being built (dumb mode), nodes are returned untouched. A null project
    // skips this check.
    if (project != null && DumbService.getInstance(project).isDumb()) {
      return children;
    }

    // Builds a new list in the original order, replacing only the nodes that wrap a PHP file.
    List<AbstractTreeNode> result = new ArrayList<AbstractTreeNode>();
    for (AbstractTreeNode child : children) {
      if (child instanceof PsiFileNode && ((PsiFileNode) child).getValue() instanceof PhpFile) {
        result.add(new PhpFileNode(parent.getProject(), ((PsiFileNode)child).getValue(), settings));
      } else {
        result.add(child);
      }
    }
    return result;
  }

  @Override
  public Object getData(Collection<AbstractTreeNode> selected, String dataId) {
    return null;
  }
}
