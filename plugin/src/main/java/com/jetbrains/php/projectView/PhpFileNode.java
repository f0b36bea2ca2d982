/*
 * Project view node for a PHP file: its children are one element node for each class found in the
 * file, and it does not expand on double click.
 */
package com.jetbrains.php.projectView;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.PsiFileNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PhpFileNode extends PsiFileNode {
  public PhpFileNode(Project project, PsiFile value, ViewSettings viewSettings) {
    super(project, value, viewSettings);
  }

  @Override
  public Collection<AbstractTreeNode> getChildrenImpl() {
    // The cast assumes the node's value is a PhpFile; any other PsiFile would throw
    // ClassCastException here.
    PhpFile value = (PhpFile) getValue();
    List<AbstractTreeNode> children = new ArrayList<AbstractTreeNode>();

    Collection<PhpClass> classes = PhpPsiUtil.findAllClasses(value);
    for (PhpClass aClass : classes) {
      // Each class becomes a PhpElementNode, which in turn lists the class's methods, fields and
      // named children.
      children.add(new PhpElementNode(myProject, aClass, getSettings()));
    }

    return children;
  }

  @Override
  public boolean expandOnDoubleClick() {
    return  false;
  }
}
