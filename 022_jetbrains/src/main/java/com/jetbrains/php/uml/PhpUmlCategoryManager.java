/*
 * Sorts the members of a PHP class shown in a diagram node into four content categories:
 * non-constant fields, constants, constructors and other methods. The diagram framework reads the
 * category list from getContentCategories and then calls isInCategory for each element and
 * category pair. Every Field or Method matches exactly one of the four categories, chosen by its
 * type and, for methods, by name.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.AbstractDiagramNodeContentManager;
import com.intellij.diagram.DiagramCategory;
import com.intellij.diagram.presentation.DiagramState;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;

public class PhpUmlCategoryManager extends AbstractDiagramNodeContentManager {
  private static final DiagramCategory FIELDS = new DiagramCategory("Fields", PhpIcons.FIELD);
  private static final DiagramCategory CONSTANTS = new DiagramCategory("Constants", PhpIcons.CONSTANT);
  private static final DiagramCategory CONSTRUCTORS = new DiagramCategory("Constructors", PhpIcons.CONSTRUCTOR);
  private static final DiagramCategory METHODS = new DiagramCategory("Methods", PhpIcons.METHOD);

  private static final DiagramCategory[] CATEGORIES = new DiagramCategory[]{FIELDS, CONSTANTS, CONSTRUCTORS, METHODS};

  public DiagramCategory[] getContentCategories() {
    return CATEGORIES;
  }


  /**
   * An element that is neither a Field nor a Method, or a category other than the four above,
   * returns false, so that element appears under no category.
   */
  public boolean isInCategory(final Object element, final DiagramCategory category, final DiagramState presentation) {
    if (FIELDS.equals(category)) {
      return element instanceof Field && !((Field) element).isConstant();
    } else if (CONSTANTS.equals(category)) {
      return element instanceof Field && ((Field) element).isConstant();
    } else if (CONSTRUCTORS.equals(category)) {
      return element instanceof Method && isConstructor((Method) element);
    } else if (METHODS.equals(category)) {
      return element instanceof Method && !isConstructor((Method) element);
    }
    return false;
  }

  /**
   * The comparison ignores case, so a method named __CONSTRUCT also counts as a constructor. A
   * method named after its class is not matched here and goes under Methods.
   */
  private static boolean isConstructor(Method method) {
    return "__construct".equalsIgnoreCase(method.getName());
  }
}
