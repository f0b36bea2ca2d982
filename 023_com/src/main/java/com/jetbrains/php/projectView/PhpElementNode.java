/*
 * Builds the project-view tree node for a PHP named element. A class node gets one child per
 * method and then one per field, each wrapped in this same node type with the same project and
 * view settings. Any other element has no children. The label and icon come from the
 * structure-view presentation helper, so the tree reuses that helper's text and icon.
 */
package com.jetbrains.php.projectView;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.BasePsiNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.structureView.PhpStructureViewTreeElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PhpElementNode extends BasePsiNode<PhpNamedElement> {
  protected PhpElementNode(final Project project, final PhpNamedElement value, final ViewSettings viewSettings) {
    super(project, value, viewSettings);
  }

  /**
   * Only a PhpClass expands, listing its methods first and then its fields. Methods and fields
   * return null, which makes them leaves.
   */
  @Override
  protected Collection<AbstractTreeNode> getChildrenImpl() {
    PhpNamedElement value = getValue();
    if (value instanceof PhpClass) {
      List<AbstractTreeNode> result = new ArrayList<AbstractTreeNode>();
      PhpClass aClass = (PhpClass)value;
      for (Method m : aClass.getMethods()) {
        result.add(new PhpElementNode(myProject, m, getSettings()));
      }
      for (Field f : aClass.getFields()) {
        result.add(new PhpElementNode(myProject, f, getSettings()));
      }
      return result;
    }
    return null;
  }

  @Override
  protected void updateImpl(final PresentationData data) {
    // Builds the presentation from the wrapped element and the node's current text attributes key.
    // Only the presentable text and the icon from getIcon(true) are copied into data.
    ItemPresentation p = PhpStructureViewTreeElement.createPresentation((PsiElement)getValue(), getPresentation().getTextAttributesKey());
    data.setPresentableText(p.getPresentableText());
    data.setIcon(p.getIcon(true));
  }
}
