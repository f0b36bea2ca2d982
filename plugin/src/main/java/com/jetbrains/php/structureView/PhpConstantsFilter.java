/*
 * Hides constant nodes from the PHP structure tree, meaning both Field elements flagged as
 * constants and standalone Constant elements, and leaves every other node visible. The tree asks
 * isVisible about each node, and getName and getPresentation supply the toolbar toggle.
 */
package com.jetbrains.php.structureView;

import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.ActionPresentationData;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

public class PhpConstantsFilter implements Filter {
  private static final String FILTER_NAME = "Show Constants";

  public boolean isVisible(final TreeElement treeNode) {
    if (treeNode instanceof PhpStructureViewTreeElement) {
      PhpStructureViewTreeElement element = (PhpStructureViewTreeElement) treeNode;
      PsiElement e = element.getPsiElement();
      // Only a field whose isConstant is true is hidden here. Ordinary fields fall through to
      // true, and PhpFieldsFilter decides about them.
      if (e instanceof Field) {
        Field field = (Field)e;
        if (field.isConstant()) {
          return false;
        }
      }
      else if (e instanceof Constant) {
        return false;
      }
    }
    return true;
  }

  public boolean isReverted() {
    return true;
  }

  @NotNull
  public ActionPresentation getPresentation() {
    return new ActionPresentationData(FILTER_NAME, null, PhpIcons.CONSTANT);
  }

  @NotNull
  public String getName() {
    return FILTER_NAME;
  }
}
