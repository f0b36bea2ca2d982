package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;

/**
 * A statement with a list of arguments, such as echo or unset.
 */
public interface StatementWithArguments extends Statement {
  PhpPsiElement @NotNull [] getArguments();
}
