package com.jetbrains.php.lang.inspections.type;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.Variable;

/**
 * Casts of a value to the type it already has.
 */
public final class PhpCastIsUnnecessaryInspection {
  private PhpCastIsUnnecessaryInspection() {
  }

  /**
   * Whether the element is a variable that stands for a parameter with no declared type: its
   * type then comes from doc comments and callers, not from the language, so it is no real type.
   */
  public static boolean parameterWithoutRealType(PsiElement element) {
    if (!(element instanceof Variable)) return false;
    PsiElement resolved = ((Variable)element).resolve();
    return resolved instanceof Parameter && ((Parameter)resolved).getDeclaredType().isEmpty();
  }
}
