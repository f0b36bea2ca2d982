package com.jetbrains.php.testFramework;

import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

/**
 * How one test framework links source classes and methods to their tests and back, and which
 * kinds of test it can create. The defaults link nothing.
 */
public interface PhpTestDescriptor {
  /** A descriptor for a framework that links nothing. */
  PhpTestDescriptor EMPTY = new PhpTestDescriptor() {
  };

  default @NotNull Collection<PhpClass> findTests(@NotNull PhpClass clazz) {
    return Collections.emptyList();
  }

  default @NotNull Collection<PhpClass> findClasses(@NotNull PhpClass test, @NotNull String testName) {
    return Collections.emptyList();
  }

  default Collection<Method> findTests(@NotNull Method method) {
    return Collections.emptyList();
  }

  default @NotNull Collection<Method> findMethods(@NotNull Method testMethod) {
    return Collections.emptyList();
  }

  default boolean isTestClassName(@NotNull String name) {
    return false;
  }

  default Collection<PhpTestCreateInfo> getTestCreateInfos() {
    return Collections.emptyList();
  }
}
