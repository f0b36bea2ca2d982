package com.jetbrains.php.hierarchy.method;

import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

/**
 * The method hierarchy around one base method: its nodes are classes, marked by whether they define it.
 */
public class PhpMethodHierarchyTreeStructure {
  private final Method myBaseMethod;

  public PhpMethodHierarchyTreeStructure(@NotNull Method baseMethod) {
    myBaseMethod = baseMethod;
  }

  public Method getBaseMethod() {
    return myBaseMethod;
  }

  /**
   * A class above the base method's class (not that class itself) inherits nothing from it.
   */
  public boolean isSuperClassForBaseClass(@NotNull PhpClass aClass) {
    PhpClass baseClass = myBaseMethod.getContainingClass();
    return baseClass != null && PhpClassHierarchyUtils.isSuperClass(aClass, baseClass, false);
  }
}
