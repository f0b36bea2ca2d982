package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.NamedStub;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;

/**
 * The stub of a named PHP element: its name, its declared type and the deprecated and internal
 * marks.
 */
public interface PhpNamedStub<T extends PhpNamedElement> extends NamedStub<T> {
  @NotNull
  PhpType getType();

  boolean isDeprecated();

  boolean isInternal();

  /**
   * The type the element declares; stubs that keep one type answer it.
   */
  @NotNull
  default PhpType getDeclaredType() {
    return getType();
  }
}
