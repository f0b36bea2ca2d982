/*
 * Extends the named stub with a non-null PHP type, the raw short flag word, and deprecated and
 * internal markers that every typed stub must provide.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.NamedStub;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public interface PhpTypedStub<T extends PhpNamedElement> extends PhpNamedStub<T> {
  @NonNls
  @NotNull
  PhpType getType();

  short getFlags();

  boolean isDeprecated();

  boolean isInternal();
}
