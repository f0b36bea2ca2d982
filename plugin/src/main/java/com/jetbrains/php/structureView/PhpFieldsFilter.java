/*
 * Hides plain field nodes from the PHP structure tree. Class constants are also Field elements, so
 * they stay visible here and PhpConstantsFilter alone decides about them.
 */
package com.jetbrains.php.structureView;

import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.ActionPresentationData;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

public class PhpFieldsFilter implements Filter {
  private static final String FIELDS_FILTER_TEXT = "Show Fields";

  public boolean isVisible(final TreeElement treeNode) {
    if (treeNode instanceof PhpStructureViewTreeElement) {
      PhpStructureViewTreeElement element = (PhpStructureViewTreeElement) treeNode;
      // A node that is not a PhpStructureViewTreeElement, or that wraps anything other than a
      // Field, falls through to true.
      if (element.getPsiElement() instanceof Field) {
        Field field = (Field) element.getPsiElement();
        // class constants are left to PhpConstantsFilter
        if(field.isConstant()){
          return true;
        }
        // Every remaining Field, one whose isConstant is false, is hidden.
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
    return new ActionPresentationData(FIELDS_FILTER_TEXT, null, PhpIcons.FIELD);
  }

  @NotNull
  public String getName() {
    return FIELDS_FILTER_TEXT;
  }
}
