package com.jetbrains.php.architecture.complexityMetrics.inspections.clazz;

import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;

import org.jetbrains.annotations.NotNull;

/**
 * Which class members the class metrics count: properties, and methods with a body that are not magic.
 */
public final class PhpComplexClassInspection {
  private PhpComplexClassInspection() {
  }

  public static boolean isMemberToConsider(@NotNull PhpClassMember member) {
    if (member instanceof Field) {
      return !((Field)member).isConstant();
    }
    if (member instanceof Method) {
      String name = member.getName();
      return !((Method)member).isAbstract() && (name == null || !name.startsWith("__"));
    }
    return false;
  }
}
