package com.jetbrains.php.debug.common;

import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

/**
 * A variable of the script a debug session has stopped, as completion in debugger expressions
 * offers it: the name it is shown under and its PHP type.
 */
public interface PhpRuntimeVariable {
  @NotNull String getPresentableName();

  @NotNull PhpType getType();
}
