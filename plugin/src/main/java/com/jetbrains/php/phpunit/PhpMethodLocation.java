package com.jetbrains.php.phpunit;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A test method as run in a given class: for a method inherited from an abstract test case, the
 * class is the concrete subclass to run it in, not the one declaring it.
 */
public class PhpMethodLocation extends PhpPsiLocationWithDataSet<Method> {
  private final PhpClass myContainingClass;

  public PhpMethodLocation(@NotNull Project project, @NotNull Method method, @NotNull PhpClass containingClass, @Nullable String dataSet) {
    super(project, method, dataSet);
    myContainingClass = containingClass;
  }

  public @NotNull PhpClass getContainingClass() {
    return myContainingClass;
  }
}
