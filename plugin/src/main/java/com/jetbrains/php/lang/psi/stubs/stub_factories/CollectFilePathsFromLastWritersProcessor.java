/*
 * Processes control-flow instructions for one variable, appending to a caller-supplied list one
 * entry per write it reaches, each entry holding the path descriptors that
 * PhpFilePathUtils.getFileNames finds in the assigned value.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpFilePathUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Walking back from the end of the file, collects for each last write of the variable the file paths its assigned
 * value may evaluate to; a path stops at the write.
 */
class CollectFilePathsFromLastWritersProcessor extends PhpInstructionProcessor {
  private final Variable myVariable;
  /**
   * Shared with the caller, who reads it after the walk; each inner list belongs to one write.
   */
  private final List<List<PhpFilePathUtils.PhpFilePathDescriptor>> myResult;

  CollectFilePathsFromLastWritersProcessor(@NotNull Variable variable, @NotNull List<List<PhpFilePathUtils.PhpFilePathDescriptor>> result) {
    myVariable = variable;
    myResult = result;
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    // Reads, and writes of other variables, let the walk go on; names are compared with
    // PhpLangUtil's variable-name rule, not plain equality.
    if (!instruction.getAccess().isWrite() || !PhpLangUtil.equalsVariableNames(instruction.getVariableName(), myVariable.getName())) {
      return true;
    }
    // Only the Impl class exposes the assigned value; any other instruction yields null, so
    // nothing is added, yet the path still stops.
    PsiElement value = instruction instanceof PhpAccessVariableInstructionImpl ? ((PhpAccessVariableInstructionImpl)instruction).getAssignedValue() : null;
    if (value != null) {
      myResult.add(PhpFilePathUtils.getFileNames(value, null).stream().map(PhpFilePathUtils.PhpFilePathDescriptor::new).toList());
    }
    // Stopping here keeps earlier writes on this path, which this one overrides, out of the
    // result.
    return false;
  }
}
