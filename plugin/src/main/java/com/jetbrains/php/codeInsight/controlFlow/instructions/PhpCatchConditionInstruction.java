package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * The test whether a thrown exception is caught by one catch clause.
 */
public interface PhpCatchConditionInstruction extends PhpInstruction {
  @Nullable
  ClassReference getExceptionType();

  /**
   * The classes the catch names (several with catch (A | B $e)); here the one it names, if any.
   */
  @NotNull
  default List<ClassReference> getExceptionTypes() {
    ClassReference type = getExceptionType();
    return type == null ? Collections.emptyList() : Collections.singletonList(type);
  }

  @Nullable
  Variable getException();

  /**
   * True on the branch where the exception matches the catch.
   */
  boolean getResult();
}
