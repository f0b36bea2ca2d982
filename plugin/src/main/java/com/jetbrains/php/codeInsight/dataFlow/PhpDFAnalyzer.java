package com.jetbrains.php.codeInsight.dataFlow;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import org.jetbrains.annotations.NotNull;

/**
 * Works out what a condition instruction of the control flow tells about the code after it; the kind
 * of fact is up to the subclass. Results are cached per instruction by PhpDFAMap.
 */
public abstract class PhpDFAnalyzer<E> {
  @NotNull
  public abstract E performDFA(@NotNull PhpConditionInstruction instruction);
}
