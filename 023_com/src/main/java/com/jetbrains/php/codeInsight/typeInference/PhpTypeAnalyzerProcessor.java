/*
 * Base for the type-inference processors: it keeps one accumulated type that subclasses extend
 * with setType and callers read with getType.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;

import org.jetbrains.annotations.NotNull;

public class PhpTypeAnalyzerProcessor extends PhpInstructionProcessor {
  /**
   * Stays null until the first setType. getType maps null or empty to PhpType.EMPTY, so callers
   * never get null.
   */
  private PhpType myType;

  protected void setType(@NotNull PhpType type) {
    if (myType == null) {
      myType = new PhpType();
    }
    myType.add(type);
  }

  @NotNull
  public PhpType getType() {
    return myType== null || myType.isEmpty() ? PhpType.EMPTY : myType;
  }

  protected boolean processAccessInstruction(@NotNull PhpAccessInstruction accessInstruction) {
    PhpPsiElement curAnchor = accessInstruction.getAnchor();
    if (curAnchor instanceof PhpTypedElement) {
      setType(PhpTypeInfo.getType(curAnchor));
    }
    // The write ends the search even when its anchor has no type to add.
    return false;
  }
}
