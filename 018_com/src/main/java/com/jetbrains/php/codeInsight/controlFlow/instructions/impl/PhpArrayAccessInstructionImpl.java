/*
 * Access instruction for an array element that holds both the variable name and the key as text,
 * together with the anchor element and access kind. process routes it to the processor's
 * array-access method, and toString prints both names for debugging.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;

public class PhpArrayAccessInstructionImpl extends PhpAccessInstructionImpl implements PhpArrayAccessInstruction {
  @NotNull private final CharSequence myVariableName;
  @NotNull private final CharSequence myKey;

  public PhpArrayAccessInstructionImpl(@NotNull CharSequence variableName,
                                       @NotNull CharSequence key,
                                       @NotNull PhpPsiElement anchor,
                                       @NotNull Access access) {
    super(anchor, access);
    myVariableName = variableName;
    myKey = key;
  }

  @Override
  @NotNull
  public CharSequence getVariableName() {
    return myVariableName;
  }

  @Override
  @NotNull
  public CharSequence getKey() {
    return myKey;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processArrayAccessInstruction(this);
  }

  @Override
  public String toString() {
    // With variable name arr and key k, the text ends with " ARRAY ACCESS VARIABLE arr KEY k"
    // after the access kind.
    return super.toString() + " " + getAccess().toString() + " ARRAY ACCESS VARIABLE " + getVariableName() + " KEY " + getKey();
  }
}
