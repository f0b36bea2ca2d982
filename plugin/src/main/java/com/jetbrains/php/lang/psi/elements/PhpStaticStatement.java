package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * A static statement that declares static local variables.
 */
public interface PhpStaticStatement extends Statement {
  @NotNull List<AssignmentExpression> getDeclarations();
}
