/*
 * Represents one access to an element of an array variable in a PHP control flow graph. It keeps
 * the variable name and the key text, alongside the anchor PSI element and access kind held by the
 * parent access instruction. Visitors reach it through process, which hands it to the processor's
 * array-access callback.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;

public class PhpArrayAccessInstructionImpl extends PhpAccessInstructionImpl implements PhpArrayAccessInstruction {
  @NotNull private final CharSequence myVariableName;
  @NotNull private final CharSequence myKey;

  public PhpArrayAccessInstructionImpl(@NotNull CharSequence variableName, @NotNull CharSequence key, @NotNull PhpPsiElement anchor,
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

  @NotNull
  @Override
  public CharSequence getKey() {
    return myKey;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processArrayAccessInstruction(this);
  }

  @Override
  public String toString() {
    // The debug text is the parent's text, then the access kind, then the variable with a dollar
    // prefix and its key, so it ends like "ARRAY ACCESS $a KEY 1".
    return super.toString() + "    " + getAccess().toString() + " ARRAY ACCESS $" + getVariableName() + " KEY " + getKey() + "";
  }
}
