package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stub of a property hook (get or set).
 */
public interface PhpPropertyHookStub extends PhpNamedStub<PhpPropertyHook> {
  @Nullable
  PhpPropertyHook.PhpPropertyHookType getHookType();

  @NotNull
  PhpType getDeclaredType();

  boolean isAbstract();

  boolean isFinal();

  boolean isReturningByReference();

  /**
   * Whether the hook is written in the short form, with =>.
   */
  boolean isShort();

  short getFlags();
}
