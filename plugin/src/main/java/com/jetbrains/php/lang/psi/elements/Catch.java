/*
 * Gives access to what a catch clause catches: the variable bound, the listed class references and
 * a single nullable one.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A catch clause of a try statement.
 */
public interface Catch extends ControlStatement {
  @Nullable Variable getException();

  @NotNull List<ClassReference> getExceptionTypes();

  /**
   * Condition true only for Catch nodes.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof Catch;

  @Nullable ClassReference getExceptionType();
}
