/*
 * Control-flow instruction marking where a goto label is defined; it carries the label element,
 * and its string form appends the label's name to the base instruction's text.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpGotoLabelDefinitionInstruction;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;

public class PhpGotoLabelDefinitionInstructionImpl extends PhpLinearInstructionImpl implements PhpGotoLabelDefinitionInstruction {
  private final PhpGotoLabel myLabel;

  public PhpGotoLabelDefinitionInstructionImpl(PhpGotoLabel label) {
    this.myLabel = label;

  }

  public String toString() {
    return super.toString() + " GOTO LABEL: " + myLabel.getName();
  }

  public PhpGotoLabel getLabel() {
    return myLabel;
  }
}
