/*
 * Records a new-expression as a graph step that can also jump to exception handlers. As with
 * calls, every host in catchTargets gets this instruction added to its predecessors on
 * construction, and appendSuccessors reports the hosts after the normal successors. Visitors reach
 * it through processConstructorCallInstruction.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConstructorCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpConstructorCallInstructionImpl extends PhpLinearInstructionImpl implements PhpConstructorCallInstruction {
  private final NewExpression myNewExpression;
  private final List<PhpHostInstruction> myCatchTargets;

  public PhpConstructorCallInstructionImpl(@NotNull NewExpression expression, @NotNull List<PhpHostInstruction> catchTargets) {
    super(expression);

    myNewExpression = expression;
    // The caller's list is stored without copying, so later edits to it change the successors.
    myCatchTargets = catchTargets;

    for (PhpHostInstruction h : catchTargets) {
      h.getPredecessors().add(this);
    }
  }

  @NotNull
  @Override
  public NewExpression getNewExpression() {
    return myNewExpression;
  }

  @NotNull
  @Override
  public Collection<PhpHostInstruction> getCatchTargets() {
    return myCatchTargets;
  }

  @Override
  public void appendSuccessors(@NotNull Collection<PhpInstruction> instructions) {
    super.appendSuccessors(instructions);
    instructions.addAll(myCatchTargets);
  }

  public String toString() {
    ClassReference reference = myNewExpression.getClassReference();
    // An empty name is used when the expression has no class reference.
    String name = reference != null ? reference.getText() : "";
    // For example, new Foo() renders as "CONSTRUCTOR CALL Foo", while new $cls() or a missing
    // reference is tagged "DYNAMIC ".
    return super.toString() + "    CONSTRUCTOR CALL " + (reference != null && reference.getNameNode() != null ? "" : "DYNAMIC ") + name;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processConstructorCallInstruction(this);
  }
}
