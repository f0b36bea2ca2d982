/*
 * Represents a PHP named element in the project view tree. Only class nodes have children: first
 * their methods, then their fields, then selected named direct PSI children in reverse order, each
 * wrapped in another node of this type. The node's text and icon come from the element's structure
 * view presentation.
 */
package com.jetbrains.php.projectView;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.BasePsiNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.structureView.PhpStructureViewTreeElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PhpElementNode extends BasePsiNode<PhpNamedElement> {
  protected PhpElementNode(Project project, PhpNamedElement value, ViewSettings viewSettings) {
    super(project, value, viewSettings);
  }

  @Override
  protected Collection<AbstractTreeNode> getChildrenImpl() {
    final PhpNamedElement value = getValue();

    if (value instanceof PhpClass) {
      List<AbstractTreeNode> result = new ArrayList<AbstractTreeNode>();
      final PhpClass aClass = (PhpClass) value;
      for (Method m : aClass.getMethods()) {
        result.add(new PhpElementNode(myProject, m, getSettings()));
      }
      for (Field f : aClass.getFields()) {
        result.add(new PhpElementNode(myProject, f, getSettings()));
      }

      // Direct children are walked in reverse source order. Only files, plain functions,
      // constants, namespaces and classes qualify; methods are excluded because they were added
      // above.
      final PsiElement[] elements = ArrayUtil.reverseArray(value.getChildren());
      for (PsiElement e : elements) {
        if (e instanceof PhpNamedElement &&
            (e instanceof PhpFile || e instanceof Function && !(e instanceof Method) ||
                e instanceof Constant || e instanceof PhpNamespace || e instanceof  PhpClass)) {
          final PhpNamedElement namedElement = (PhpNamedElement)e;
          // Elements with empty or blank names are skipped so no unlabeled node appears.
          if (StringUtil.isEmptyOrSpaces(namedElement.getName())) {
            continue;
          }
          result.add(new PhpElementNode(myProject, (PhpNamedElement) e, getSettings()));
        }
      }
      return  result;
    }
    // Any element that is not a class returns null rather than an empty collection.
    return  null;
  }

  @Override
  protected void updateImpl(PresentationData data) {
    // Taking the presentation from the structure view, with this node's attributes key, gives both
    // views the same text and icon for an element.
    final ItemPresentation presentation = PhpStructureViewTreeElement.createPresentation(getValue(), getAttributesKey());
    data.setPresentableText(presentation.getPresentableText());
    data.setIcons(presentation.getIcon(true));
  }
}
