package com.jetbrains.php.lang.inspections.attributes;

import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes to an immutable property: which scope may write it, and whether a given write is outside that scope.
 */
public final class PhpImmutablePropertyIsWrittenInspection {
  private PhpImmutablePropertyIsWrittenInspection() {
  }

  /** Where an immutable property may still be written. */
  public enum PropertyWriteScope {
    /** Only in the constructor of the declaring class. */
    CONSTRUCTOR,
    /** Anywhere inside the declaring class. */
    PRIVATE,
    /** Inside the declaring class or a class that extends it. */
    PROTECTED
  }

  /**
   * True when the write through {@code reference} happens outside the scope that may write {@code field}; a field
   * without a declaring class is never reported.
   */
  public static boolean writeAccessIsNotAllowed(@NotNull FieldReference reference,
                                                @NotNull PropertyWriteScope scope,
                                                @NotNull Field field) {
    PhpClass declaringClass = field.getContainingClass();
    if (declaringClass == null) return false;
    PhpClass writingClass = PhpPsiUtil.getParentByCondition(reference, PhpClass.INSTANCEOF);
    switch (scope) {
      case CONSTRUCTOR: {
        Method method = PhpPsiUtil.getParentByCondition(reference, Method.INSTANCEOF);
        return !(sameClass(writingClass, declaringClass) && method != null && "__construct".equalsIgnoreCase(method.getName()));
      }
      case PRIVATE:
        return !sameClass(writingClass, declaringClass);
      case PROTECTED: {
        // The visited set stops at a cycle in broken code (A extends B, B extends A).
        Set<String> visited = new HashSet<>();
        for (PhpClass c = writingClass; c != null && visited.add(c.getFQN()); c = c.getSuperClass()) {
          if (sameClass(c, declaringClass)) return false;
        }
        return true;
      }
    }
    return true;
  }

  private static boolean sameClass(@Nullable PhpClass a, @NotNull PhpClass b) {
    return a != null && a.getFQN().equals(b.getFQN());
  }
}
