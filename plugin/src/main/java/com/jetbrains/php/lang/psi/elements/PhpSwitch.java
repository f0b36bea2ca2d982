/*
 * Declares a switch statement with its case clauses and the optional default clause.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A switch statement.
 */
public interface PhpSwitch extends StatementWithArgument {
  PhpCase @NotNull [] getAllCases();

  PhpCase @NotNull [] getCases();

  /**
   * A default clause is a PhpCase whose getCondition returns null.
   */
  @Nullable PhpCase getDefaultCase();

  /**
   * Matches any PsiElement that implements PhpSwitch.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpSwitch;
}
