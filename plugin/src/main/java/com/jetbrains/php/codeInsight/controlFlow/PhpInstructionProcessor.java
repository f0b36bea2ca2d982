package com.jetbrains.php.codeInsight.controlFlow;

import com.jetbrains.php.codeInsight.controlFlow.instructions.*;
import org.jetbrains.annotations.NotNull;

/**
 * Visitor over control flow instructions. Each instruction calls the method for its kind; every kind
 * ends in {@link #processInstruction}, which goes on with the walk (a processor hands an access it
 * matched to {@link #processAccessInstruction} itself). Returning false stops the walk along
 * that path; {@link #haltTraversal()} stops it everywhere.
 */
public class PhpInstructionProcessor {
  private boolean myHalted;

  public boolean processInstruction(PhpInstruction instruction) {
    return true;
  }

  protected boolean processAccessInstruction(PhpAccessInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processAccessConstantInstruction(PhpAccessConstantInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processAccessFieldInObjectContextInstruction(PhpAccessFieldInObjectContextInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processExitPointInstruction(PhpExitPointInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processHostInstruction(PhpHostInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processConditionInstruction(PhpConditionInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processCaseConditionInstruction(PhpCaseConditionInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processCatchConditionInstruction(PhpCatchConditionInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processConstructorCallInstruction(PhpConstructorCallInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processReturnInstruction(PhpReturnInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processThrowInstruction(PhpThrowInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processYieldInstruction(PhpYieldInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processStatementInstruction(PhpStatementInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processBreakContinueInstruction(PhpBreakContinueInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processInterruptScriptInstruction(PhpInterruptScriptInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processIncludeInstruction(PhpIncludeInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processClassDeclarationInstruction(PhpClassDeclarationInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processFunctionDeclarationInstruction(PhpFunctionDeclarationInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processConstantDeclarationInstruction(PhpConstantDeclarationInstruction instruction) {
    return processInstruction(instruction);
  }

  public boolean processVariableDocDeclarationInstruction(PhpVariableDocDeclarationInstruction instruction) {
    return processInstruction(instruction);
  }

  /**
   * Asks the walk to stop after the current instruction, on every path.
   */
  public void haltTraversal() {
    myHalted = true;
  }

  public boolean shouldHaltTraversal() {
    return myHalted;
  }

  /**
   * Told when a walk that left out its start instruction comes back to it (through a loop).
   */
  public void handleSelfInstructionRecurringProcess(@NotNull PhpInstruction originalInstruction,
                                                    @NotNull PhpInstruction recurrentlyProcessedInstruction) {
  }

  /**
   * Whether predecessors that a condition already ruled out are skipped when walking backwards.
   */
  public boolean shouldSkipAmbiguousPredecessors() {
    return false;
  }

  /**
   * Whether a walk stops at instructions that end the flow by throwing.
   */
  public boolean stopTraverseOnThrowInterruptingInstruction() {
    return false;
  }
}
