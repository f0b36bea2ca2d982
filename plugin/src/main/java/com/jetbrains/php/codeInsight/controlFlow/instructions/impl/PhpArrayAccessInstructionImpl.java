/*
 * Records a read or write of an array element for the control flow graph, holding the variable
 * name and key element next to the anchor and access kind kept by the superclass. process sends it
 * to the visitor's array-access callback, and toString renders it for graph dumps.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpArrayAccessTypeAnalyzer;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpArrayAccessInstructionImpl extends PhpAccessInstructionImpl implements PhpArrayAccessInstruction {
  /**
   * Either field may be null, so callers must handle a missing name or key.
   */
  @Nullable private final CharSequence myVariableName;
  @Nullable private final PsiElement myKey;

  public PhpArrayAccessInstructionImpl(@Nullable CharSequence variableName, @Nullable PsiElement key,
                                       @NotNull PhpPsiElement anchor, @NotNull PhpAccessInstruction.Access access) {
    super(anchor, access);
    myVariableName = variableName;
    myKey = key;
  }

  @Nullable
  @Override
  public CharSequence getVariableName() {
    return myVariableName;
  }

  @Nullable
  @Override
  public PsiElement getKey() {
    return myKey;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processArrayAccessInstruction(this);
  }

  public String toString() {
    PsiElement key = getKey();
    // Uses the key as returned by PhpArrayAccessTypeAnalyzer.getKey; if that is null it falls back
    // to the key's source text, or "$null" when there is no key element at all.
    String keyPresentation = StringUtil.notNullize(PhpArrayAccessTypeAnalyzer.getKey(key), key != null ? key.getText() : "$null");
    // For example, a write to $a with key 'x' renders as the parent's text plus "    WRITE ARRAY
    // ACCESS $a KEY x", assuming the access prints as WRITE.
    return super.toString() + "    " + getAccess().toString() + " ARRAY ACCESS $" + getVariableName() + " KEY " + keyPresentation;
  }
}
