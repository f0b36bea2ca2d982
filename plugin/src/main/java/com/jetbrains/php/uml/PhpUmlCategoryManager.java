/*
 * Sorts class node items into four categories by kind. Fields are split into plain fields and
 * constants by isConstant. Methods are split into constructors and others by name. Each element
 * matches at most one category, and an unknown category matches nothing.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.AbstractDiagramNodeContentManager;
import com.intellij.diagram.DiagramCategory;
import com.intellij.diagram.presentation.DiagramState;
import com.intellij.uml.utils.DiagramBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;

public class PhpUmlCategoryManager extends AbstractDiagramNodeContentManager {

  /**
   * Category names come from the shared diagram bundle, and icons come from the PHP icon set.
   */
  private static final DiagramCategory FIELDS = new DiagramCategory(DiagramBundle.message("category.name.fields"), PhpIcons.FIELD);
  private static final DiagramCategory CONSTANTS = new DiagramCategory(DiagramBundle.message("category.name.constants"), PhpIcons.CONSTANT);
  private static final DiagramCategory CONSTRUCTORS = new DiagramCategory(DiagramBundle.message("category.name.constructors"), PhpIcons.CONSTRUCTOR);
  private static final DiagramCategory METHODS = new DiagramCategory(DiagramBundle.message("category.name.methods"), PhpIcons.METHOD);

  private static final DiagramCategory[] CATEGORIES = {FIELDS, CONSTANTS, CONSTRUCTORS, METHODS};

  @Override
  public DiagramCategory[] getContentCategories() {
    return CATEGORIES;
  }

  @Override
  public boolean isInCategory(Object element, DiagramCategory category, DiagramState presentation) {
    if (FIELDS.equals(category)) {
      // Constants are Field elements too, so isConstant alone decides between the two field
      // categories.
      return element instanceof Field && !((Field)element).isConstant();
    }
    else if (CONSTANTS.equals(category)) {
      return element instanceof Field && ((Field)element).isConstant();
    }
    else if (CONSTRUCTORS.equals(category)) {
      return element instanceof Method && isConstructor((Method)element);
    }
    else if (METHODS.equals(category)) {
      return element instanceof Method && !isConstructor((Method)element);
    }
    return false;
  }

  /**
   * Constructor detection uses the name only and ignores case, so "__CONSTRUCT" counts. A method
   * named after its class, with no __construct name, falls under methods.
   */
  private static boolean isConstructor(Method method) {
    return "__construct".equalsIgnoreCase(method.getName());
  }
}
