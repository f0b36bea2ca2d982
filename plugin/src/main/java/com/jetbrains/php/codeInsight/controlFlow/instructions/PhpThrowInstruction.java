/*
 * Control-flow instruction for a PHP throw statement that exposes the throw PSI node, its thrown
 * expression when present, and the host instructions recorded as catch targets.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpThrow;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpThrowInstruction extends PhpInstruction {
  @NotNull
  PhpThrow getStatement();

  @Nullable
  PsiElement getArgument();

  @NotNull
  Collection<PhpHostInstruction> getCatchTargets();
}
