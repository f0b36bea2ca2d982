package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;

/**
 * A global statement that brings global variables into a function.
 */
public interface Global extends Statement {
  Variable @NotNull [] getVariables();
}
