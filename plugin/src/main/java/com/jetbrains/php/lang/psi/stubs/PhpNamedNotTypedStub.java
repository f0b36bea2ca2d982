/*
 * Defines a stub contract for named PHP elements that exposes flags, a deprecation version and an
 * internal marker.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.NamedStub;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpNamedNotTypedStub<T extends PhpNamedElement> extends NamedStub<T> {
  short getFlags();

  @Nullable
  String getDeprecatedSinceVersion();

  boolean isInternal();

  /**
   * Stubs without a declared type inherit PhpType.EMPTY rather than null.
   */
  default @NotNull PhpType getDeclaredType() {
    return PhpType.EMPTY;
  }
}
