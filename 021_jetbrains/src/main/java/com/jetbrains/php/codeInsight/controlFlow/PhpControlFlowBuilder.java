/*
 * Builds a PHP control-flow graph for one scope by walking its PSI tree as a recursive visitor and
 * turning statements, conditions, variable and constant accesses, calls, throws and jumps into
 * linked instruction objects. build() adds an entry instruction, visits the scope's children, adds
 * an exit instruction, then splices out the placeholder marker instructions and numbers the rest.
 * Every instruction is appended through addInstruction, which links it after lastInstruction; a
 * jump links to a target and sets lastInstruction to null, so the code that follows gets no
 * fall-through edge. Variable and constant accesses are deferred: visiting an operand makes it the
 * pending current value, and the enclosing construct then calls resetCurrentValue with the access
 * kind it implies. Stacks of condition targets, break/continue targets and catch hosts carry the
 * surrounding context down into nested constructs.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.Stack;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessConstantInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpBreakContinueInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpCallInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpCaseConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpCatchConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpEntryPointInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpExitPointInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpHostInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpIncludeInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInterruptScriptInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpLinearInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpReturnInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpStatementInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpThrowInstructionImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExit;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.elements.impl.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The lists, stacks and the entry and exit instructions are instance state that build() fills;
 * only the marker list is cleared afterwards, so a second build() on the same builder would append
 * to the earlier instructions.
 */
public class PhpControlFlowBuilder extends PhpRecursiveElementVisitor {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder");
  /**
   * Compared with String.equals against the called function's name in visitPhpFunctionCall.
   */
  private static final String COMPACT_FUNCTION = "compact";
  private final PhpScopeHolder myScopeHolder;
  /**
   * Real instructions in the order they were added; build() turns each index into the
   * instruction's number, so the entry is 0 and the exit is the last one.
   */
  private final List<PhpInstruction> instructions = new ArrayList<>();
  /**
   * Placeholder instructions that act as jump targets before the code they lead to exists; they
   * are kept out of instructions and spliced away in build().
   */
  private final List<PhpMarkerInstruction> myMarkerInstructions = new ArrayList<>();
  /**
   * Enclosing loops and switches, innermost last; a break or continue with level N takes the N-th
   * entry counted from the end.
   */
  private final List<BreakContinueTarget> myBreakContinueTargetList = new ArrayList<>();
  /**
   * Catch condition hosts of every try body currently being visited, outermost first; each call
   * and throw instruction receives a copy taken when it is created.
   */
  private final List<PhpHostInstruction> myCatchMatchingList = new ArrayList<>();
  /**
   * Condition instructions of the innermost enclosing condition, pushed only while that
   * condition's expression is visited, so a nested && or || can send its short-circuit edge
   * straight to the branch the whole condition would take.
   */
  private final Stack<PhpConditionInstructionImpl> myTrueTargets = new Stack<>();
  private final Stack<PhpConditionInstructionImpl> myFalseTargets = new Stack<>();

  /**
   * Operand visited last whose access instruction has not been emitted yet; the enclosing
   * construct decides the access kind when it calls resetCurrentValue.
   */
  private PhpPsiElement myCurrentValue = null;
  /**
   * True when the pending value stands for an expression result, such as an assignment target; a
   * reset at the end of a statement then emits no access for it.
   */
  private boolean myCurrentValueIsExpressionResult = false;
  /**
   * Second access emitted right after the first one for the pending variable; only a postfix
   * increment or decrement sets it.
   */
  private PhpAccessInstruction.Access myCurrentValuePostAccess = null;

  /**
   * Point the next instruction is linked from; null means the current position can't be reached by
   * fall-through, for example right after a return.
   */
  private PhpInstructionImpl lastInstruction = null;
  private final PhpEntryPointInstructionImpl myEntryInstruction= new PhpEntryPointInstructionImpl();
  private final PhpExitPointInstructionImpl myExitInstruction = new PhpExitPointInstructionImpl();

  /**
   * Pairs a loop or switch statement with the marker instructions that break and continue jump to.
   */
  private static class BreakContinueTarget {
    private final PhpInstructionImpl myBreakTarget;
    private final PhpInstructionImpl myContinueTarget;
    private final Statement myStatement;

    private BreakContinueTarget(@NotNull Statement statement, @NotNull PhpInstructionImpl breakTarget, @NotNull PhpInstructionImpl continueTarget) {
      myStatement = statement;
      myBreakTarget = breakTarget;
      myContinueTarget = continueTarget;
    }

    public PhpInstructionImpl getBreakTarget() {
      return myBreakTarget;
    }

    public PhpInstructionImpl getContinueTarget() {
      return myContinueTarget;
    }

    public Statement getStatement() {
      return myStatement;
    }
  }

  /**
   * Only the scope holder's children are visited in build(), so the holder itself adds no
   * instructions.
   */
  public PhpControlFlowBuilder(@NotNull PhpScopeHolder scopeHolder) {
    myScopeHolder = scopeHolder;
  }

  /**
   * Entry and exit are added around the visit, so the entry becomes instruction 0 and the exit the
   * last; return, throw and exit() link to the exit before it is added to the list.
   */
  public PhpControlFlow build() {
    addInstruction(myEntryInstruction);
    myScopeHolder.acceptChildren(this);
    addInstruction(myExitInstruction);

    // Each marker is removed by relinking its predecessors to its successor. Chains of markers
    // resolve in either order: if marker A leads to marker B, handling A first moves A's
    // predecessors onto B, which later passes them on; handling B first rewires A itself to B's
    // successor, which A then hands to its predecessors.
    for (PhpMarkerInstruction curInstruction : myMarkerInstructions) {
      Collection<PhpInstruction> predInstructions = curInstruction.getPredecessors();
      // Drops a self-edge, so a marker is never relinked to itself.
      predInstructions.remove(curInstruction);
      PhpInstructionImpl successor = curInstruction.getSuccessor();

      for (PhpInstruction predInstruction : predInstructions) {
        ((PhpInstructionImpl)predInstruction).replaceSuccessor(curInstruction, successor);
      }

      // Skipped when nothing was ever linked after the marker.
      if (successor != null) {
        successor.getPredecessors().remove(curInstruction);
        successor.getPredecessors().addAll(predInstructions);
      }

      // The marker's own links are cleared only after its neighbours no longer point to it.
      curInstruction.dispose();
    }

    myMarkerInstructions.clear();

    // Numbers are assigned only now, after the markers are gone, so they run densely from 0 in
    // order of addition.
    for (int i = 0; i < instructions.size(); i++) {
      ((PhpInstructionImpl)instructions.get(i)).myNumber = i;
    }

    return new PhpControlFlowImpl(instructions.toArray(new PhpInstruction[instructions.size()]));
  }

  /**
   * Makes the current position unreachable: the next added instruction gets no edge from the
   * previous one.
   */
  private void interruptFlow() {
    lastInstruction = null;
  }

  /**
   * Links the new instruction after lastInstruction when the position is reachable and makes it
   * the new position. Markers go to their own list so build() can remove them, yet they take part
   * in linking like any other instruction.
   */
  private void addInstruction(@NotNull PhpInstructionImpl instruction) {
    if (lastInstruction != null) {
      lastInstruction.join(instruction);
    }

    lastInstruction = instruction;
    if (instruction instanceof PhpMarkerInstruction) {
      myMarkerInstructions.add((PhpMarkerInstruction)instruction);
    } else {
      instructions.add(instruction);
    }
  }

  /**
   * Records a statement boundary before the statement's own instructions are emitted.
   */
  private PhpStatementInstruction addStatementInstruction(@NotNull Statement statement) {
    final PhpStatementInstructionImpl statementInstruction = new PhpStatementInstructionImpl(statement);
    addInstruction(statementInstruction);

    return statementInstruction;
  }

  /**
   * Links the current position to a target and makes the position unreachable. When the position
   * is already unreachable no edge is added, so code after a return creates no extra edges.
   */
  private void jump(@NotNull PhpInstructionImpl endInstruction) {
    if (lastInstruction != null) {
      lastInstruction.join(endInstruction);
      interruptFlow();
    }
  }

  /**
   * Removes the innermost target; each push in a loop or switch visitor is paired with a pop at
   * its end.
   */
  private void popBreakContinueTargets() {
    myBreakContinueTargetList.remove(myBreakContinueTargetList.size() - 1);
  }

  private void pushBreakContinueTargets(@NotNull Statement statement, @NotNull PhpMarkerInstruction breakTarget, @NotNull PhpMarkerInstruction continueTarget) {
    myBreakContinueTargetList.add(new BreakContinueTarget(statement, breakTarget, continueTarget));
  }

  /**
   * The asserts require the true-branch instruction first and the false-branch one second; swapped
   * arguments would send short-circuit edges to the wrong branch.
   */
  private void pushConditionTargets(@NotNull PhpConditionInstructionImpl trueTarget, @NotNull PhpConditionInstructionImpl falseTarget) {
    assert trueTarget.getResult();
    assert !falseTarget.getResult();

    myTrueTargets.push(trueTarget);
    myFalseTargets.push(falseTarget);
  }

  private void popConditionTargets() {
    myTrueTargets.pop();
    myFalseTargets.pop();
  }

  /**
   * Emits the access instruction for the pending value and clears it. For a variable, the main
   * access is emitted unless the value is an expression result and resetExpressionsResults is
   * false; a pending postfix access follows. Example: the statement $i++; emits only READ_WRITE
   * for $i, while in $x = $i++ the value's reset emits READ then READ_WRITE. A constant emits one
   * access unless its name is blank or built-in; any other element emits nothing.
   */
  private void resetCurrentValue(@NotNull PhpAccessInstruction.Access access, boolean resetExpressionsResults) {
    if (myCurrentValue instanceof Variable) {
      final Variable variable = (Variable)myCurrentValue;

      // A variable for which canReadName() is false gets no access instruction, not even its
      // postfix access.
      if (variable.canReadName()) {
        final String variableName = variable.getName();

        if (!myCurrentValueIsExpressionResult || resetExpressionsResults) {
          addInstruction(new PhpAccessVariableInstructionImpl(variable, variableName, access));
        }

        if (myCurrentValuePostAccess != null) {
          addInstruction(new PhpAccessVariableInstructionImpl(variable, variableName, myCurrentValuePostAccess));
        }
      }
    } else if (myCurrentValue instanceof ConstantReference) {
      final ConstantReference constantReference = (ConstantReference)myCurrentValue;
      final String constantName = constantReference.getName();

      if (!StringUtil.isEmptyOrSpaces(constantName) && !PhpLangUtil.isBuiltInConstant(constantName)) {
        addInstruction(new PhpAccessConstantInstructionImpl(constantReference, access, constantName));
      }
    }

    // Afterwards nothing is pending; the expression-result flag stays true but has no effect until
    // the next setCurrentValue.
    myCurrentValue = null;
    myCurrentValueIsExpressionResult = true;
    myCurrentValuePostAccess = null;
  }

  /**
   * Overload used by expression visitors: expression results count like plain operands, so in ($a
   * = 1) + 2 the parenthesized reset still records a READ of $a.
   */
  private void resetCurrentValue(@NotNull PhpAccessInstruction.Access access) {
    resetCurrentValue(access, true);
  }

  /**
   * Used at statement ends: a pending expression result, such as the target of $a = 1;, gets no
   * extra READ, while a bare variable statement $a; still gets one.
   */
  private void resetCurrentValueAfterStatement() {
    resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS, false);
  }

  /**
   * Leaves myCurrentValuePostAccess untouched, so a postfix access set just before survives until
   * the next reset.
   */
  private void setCurrentValue(@Nullable PhpPsiElement currentValue, boolean isExpressionResult) {
    myCurrentValue = currentValue;
    myCurrentValueIsExpressionResult = isExpressionResult;
  }

  /**
   * Resolves the target for a break or continue argument: no argument, or one
   * PhpCodeInsightUtil.toInt can't turn into a number, counts as level 1, the innermost target.
   */
  @Nullable
  private BreakContinueTarget getBreakContinueTarget(@Nullable PsiElement argument) {
    if (argument != null) {
      final Integer arg = PhpCodeInsightUtil.toInt(argument);
      if (arg == null) {
        /* Having some variable argument we can't be sure it has particular value.
           So we take into account only innermost break/continue target */
        return getBreakContinueTarget(1);
      } else {
        return getBreakContinueTarget(arg);
      }
    } else {
      return getBreakContinueTarget(1);
    }
  }

  /**
   * Counts levels from the innermost target: with a loop inside a switch, 1 picks the loop and 2
   * the switch. Values below 1 are raised to 1; a level deeper than the nesting returns null.
   */
  @Nullable
  private BreakContinueTarget getBreakContinueTarget(int number) {
    if (number < 1) number = 1;
    if (number > myBreakContinueTargetList.size()) return null;
    return myBreakContinueTargetList.get(myBreakContinueTargetList.size() - number);
  }

  /**
   * Class bodies are not walked, so nothing inside a class declaration adds instructions to this
   * scope's flow.
   */
  public void visitPhpClass(PhpClass clazz) {
  }

  public void visitPhpNamespace(PhpNamespace namespace) {
    /* PhpNamespace creates its own scope.
    Code which we analyze in the build() method is a code inside the scope.
    That's why we shouldn't walk into namespace. */
  }

  /**
   * Function bodies are not walked; for a closure only its use list is processed, recording a read
   * of each captured variable (read-by-reference for &$x) where the closure is defined. Named
   * functions add nothing here.
   */
  public void visitPhpFunction(Function function) {
    if (function.isClosure()) {
      final PhpUseList useList = PhpPsiUtil.findStrictChildOfClass(function, PhpUseList.class);

      if (useList != null) {
        final Variable[] variables = PhpPsiUtil.findChildrenByClass(useList, Variable.class);

        for (Variable variable : variables) {
          if (variable != null) {
            // accept makes the variable pending; the reset right after emits its access with the
            // kind chosen here.
            variable.accept(this);
            resetCurrentValue(PhpWorkaroundUtil.isReadReference(variable) ? PhpAccessInstruction.Access.READ_REF_ACCESS : PhpAccessInstruction.Access.READ_ACCESS);
          }
        }
      }
    }
  }

  public void visitPhpUseList(PhpUseList useList) {
    /* We don't need to check UseList here. Previously it was done in
       the visitPhpFunction method when it met the Function PSI element. */
  }

  /**
   * The argument is read first, then the interrupt instruction is added and flow jumps to the
   * exit, so code after exit() gets no fall-through edge.
   */
  public void visitPhpExit(PhpExit exitExpression) {
    final PhpPsiElement argument = exitExpression.getArgument();

    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    addInstruction(createInterruptScriptInstruction());
    jump(myExitInstruction);
  }

  /**
   * Unlike exit, include does not end the flow; the include instruction follows the argument's
   * reads.
   */
  public void visitPhpInclude(Include include) {
    final PhpPsiElement argument = include.getArgument();

    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    addInstruction(new PhpIncludeInstructionImpl());
  }

  /**
   * Each argument's pending value is reset with ISSET_ACCESS rather than a plain read.
   */
  public void visitPhpIsset(PhpIsset issetExpression) {
    for (PhpExpression variable : issetExpression.getVariables()) {
      if (variable != null) {
        variable.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.ISSET_ACCESS);
      }
    }
  }

  /**
   * empty() arguments are recorded as LIGHT_READ_ACCESS, the same kind the names passed to
   * compact() get.
   */
  public void visitPhpEmpty(PhpEmpty emptyExpression) {
    for (PhpExpression variable : emptyExpression.getVariables()) {
      if (variable != null) {
        variable.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.LIGHT_READ_ACCESS);
      }
    }
  }

  public void visitPhpPrint(PhpPrintExpression printExpression) {
    final PhpPsiElement argument = printExpression.getArgument();

    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
  }

  /**
   * The inner expression is reset as a read, then made pending again as an expression result.
   * Ending a statement with ($a) therefore adds no second read, but an enclosing expression such
   * as ($a) + 1 resets it with READ again and records two reads of $a.
   */
  public void visitPhpParenthesizedExpression(ParenthesizedExpression expression) {
    final PhpPsiElement argument = expression.getArgument();

    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    setCurrentValue(argument, true);
  }

  /**
   * A prefix increment or decrement (INFIX_WRITE_EXPRESSION) emits READ_WRITE at once; a postfix
   * one defers it as a post access so the enclosing construct's access for the old value comes
   * first; any other unary operator reads its operand.
   */
  public void visitPhpUnaryExpression(UnaryExpression expr) {
    final PhpPsiElement value = expr.getValue();

    if (value != null) {
      value.accept(this);

      IElementType expressionType = expr.getNode().getElementType();

      if (expressionType == PhpElementTypes.POSTFIX_EXPRESSION) {
        myCurrentValuePostAccess = PhpAccessInstruction.Access.READ_WRITE_ACCESS;
      } else if (expressionType == PhpElementTypes.INFIX_WRITE_EXPRESSION) {
        resetCurrentValue(PhpAccessInstruction.Access.READ_WRITE_ACCESS);
      } else {
        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
      }
    }

    // The operand stays pending as an expression result, so a postfix access set above is emitted
    // on the next reset.
    setCurrentValue(value, true);
  }

  /**
   * && and || get branches: after the left operand a host instruction splits into a true and a
   * false condition instruction. Any other binary operator just reads both operands in order.
   */
  public void visitPhpBinaryExpression(BinaryExpression expression) {
    final PsiElement operation = expression.getOperation();

    if (operation != null) {
      final IElementType type = operation.getNode().getElementType();

      if (PhpLangUtil.isShortCircuitAndOperator(type)) {
        final PhpMarkerInstruction binaryOut = new PhpMarkerInstruction();

        final PhpPsiElement leftOperand = PhpWorkaroundUtil.getLeftOperand(expression);
        final PhpHostInstructionImpl conditionHost = createHostInstruction();
        final PhpConditionInstructionImpl trueConditionInstruction = createTrueConditionInstruction(leftOperand);
        final PhpConditionInstructionImpl falseConditionInstruction = createFalseConditionInstruction(leftOperand);

        // Pushed before the left operand so a nested && or || inside it can jump straight to this
        // expression's branches.
        pushConditionTargets(trueConditionInstruction, falseConditionInstruction);

        if (leftOperand != null) {
          leftOperand.accept(this);
        }

        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
        // Popped before the right operand, which therefore sees the enclosing condition's targets
        // rather than these.
        popConditionTargets();

        // The host follows the left operand's reads, so the split happens once the left side is
        // evaluated.
        addInstruction(conditionHost);
        addInstruction(falseConditionInstruction);

        // For a && b a false left side decides the result: inside an enclosing condition it jumps
        // to that condition's false branch, otherwise past the right operand. Example: in if ($a
        // && $b), a false $a goes straight to the if's false condition instruction.
        if (myFalseTargets.empty()) {
          jump(binaryOut);
        } else {
          jump(myFalseTargets.peek());
        }

        // Rewinding to the host makes it the predecessor of both the false and the true condition
        // instruction.
        lastInstruction = conditionHost;
        addInstruction(trueConditionInstruction);

        final PhpPsiElement rightOperand = PhpWorkaroundUtil.getRightOperand(expression);

        if (rightOperand != null) {
          rightOperand.accept(this);
        }

        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
        // binaryOut joins the flow after the right operand with the false branch's jump when no
        // enclosing condition took it.
        addInstruction(binaryOut);
      } else if (PhpLangUtil.isShortCircuitOrOperator(type)) {
        final PhpMarkerInstruction binaryOut = new PhpMarkerInstruction();

        final PhpPsiElement leftOperand = PhpWorkaroundUtil.getLeftOperand(expression);
        final PhpHostInstructionImpl conditionHost = createHostInstruction();
        final PhpConditionInstructionImpl trueConditionInstruction = createTrueConditionInstruction(leftOperand);
        final PhpConditionInstructionImpl falseConditionInstruction = createFalseConditionInstruction(leftOperand);

        pushConditionTargets(trueConditionInstruction, falseConditionInstruction);

        if (leftOperand != null) {
          leftOperand.accept(this);
        }

        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
        popConditionTargets();

        addInstruction(conditionHost);
        addInstruction(trueConditionInstruction);

        if (myTrueTargets.empty()) {
          jump(binaryOut);
        } else {
          jump(myTrueTargets.peek());
        }

        lastInstruction = conditionHost;
        addInstruction(falseConditionInstruction);

        final PhpPsiElement rightOperand = PhpWorkaroundUtil.getRightOperand(expression);

        if (rightOperand != null) {
          rightOperand.accept(this);
        }

        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
        addInstruction(binaryOut);
      } else {
        final PhpPsiElement leftOperand = PhpWorkaroundUtil.getLeftOperand(expression);

        if (leftOperand != null) {
          leftOperand.accept(this);
          resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
        }

        final PhpPsiElement rightOperand = PhpWorkaroundUtil.getRightOperand(expression);

        if (rightOperand != null) {
          rightOperand.accept(this);
          resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
        }
      }
    }
  }

  /**
   * Flow: condition, host, true branch with the true variant, jump to ternaryOut; then from the
   * host the false branch with the false variant, both meeting at ternaryOut. Without a condition
   * the host still splits both ways.
   */
  public void visitPhpTernaryExpression(TernaryExpression expression) {
    final PhpMarkerInstruction ternaryOut = new PhpMarkerInstruction();

    final PsiElement condition = expression.getCondition();
    final PhpHostInstructionImpl conditionHost = createHostInstruction();
    final PhpConditionInstructionImpl trueConditionInstruction = createTrueConditionInstruction(condition);
    final PhpConditionInstructionImpl falseConditionInstruction = createFalseConditionInstruction(condition);

    // Pushed only around the condition, so an && or || inside it can target these branches
    // directly.
    pushConditionTargets(trueConditionInstruction, falseConditionInstruction);

    if (condition != null) {
      condition.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    popConditionTargets();

    addInstruction(conditionHost);
    addInstruction(trueConditionInstruction);

    final PsiElement trueVariant = expression.getTrueVariant();

    if (trueVariant != null) {
      trueVariant.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    // Ends the true branch so the false variant is not reached from it by fall-through.
    jump(ternaryOut);
    lastInstruction = conditionHost;
    addInstruction(falseConditionInstruction);

    PsiElement falseVariant = expression.getFalseVariant();

    if (falseVariant != null) {
      falseVariant.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    addInstruction(ternaryOut);
  }

  /**
   * Keys and values are read in source order, key before value for each key => value pair;
   * children of other element types are skipped.
   */
  public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
    final PsiElement[] children = expression.getChildren();

    for (PsiElement child : children) {
      final @Nullable IElementType childType = child.getNode().getElementType();

      if (PhpElementTypes.HASH_ARRAY_ELEMENT == childType) {
        final PsiElement key = PhpPsiUtil.getChildOfType(child, PhpElementTypes.ARRAY_KEY);

        if (key != null) {
          key.accept(this);
          resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
        }

        final PsiElement value = PhpPsiUtil.getChildOfType(child, PhpElementTypes.ARRAY_VALUE);

        if (value != null) {
          value.accept(this);
          resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
        }
      } else if (PhpElementTypes.ARRAY_VALUE == childType) {
        child.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
      }
    }
  }

  /**
   * Reads the array operand, then the index. Nothing stays pending afterwards, so an assignment
   * into an element such as $a['k'] = 1 records a READ of $a and no write.
   */
  public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
    final PsiElement value = expression.getValue();

    if (value != null) {
      value.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    final ArrayIndex arrayIndex = expression.getIndex();

    if (arrayIndex != null) {
      arrayIndex.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
  }

  /**
   * Elements after the object expression, such as a dynamic field name, are visited first, then
   * the object is read; the field itself gets no access instruction.
   */
  public void visitPhpFieldReference(FieldReference fieldReference) {
    final PhpPsiElement classReference = PhpWorkaroundUtil.getClassReference(fieldReference);

    if (classReference != null) {
      for (PhpPsiElement nextPsiSibling = classReference.getNextPsiSibling(); nextPsiSibling != null; nextPsiSibling = nextPsiSibling.getNextPsiSibling()) {
        nextPsiSibling.accept(this);
      }

      classReference.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
  }

  /**
   * Order: a dynamic method-name part (the element after the object, when it is not the parameter
   * list) is read, then the object, then the arguments, and last the call instruction.
   */
  public void visitPhpMethodReference(MethodReference reference) {
    final ParameterList parameterList = reference.getParameterList();
    final PhpPsiElement classReference = PhpWorkaroundUtil.getClassReference(reference);

    if (classReference != null) {
      final PhpPsiElement nextPsiSibling = classReference.getNextPsiSibling();

      if (nextPsiSibling != null && nextPsiSibling != parameterList) {
        nextPsiSibling.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
      }

      classReference.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    if (parameterList != null) {
      parameterList.accept(this);
    }

    processCall(reference);
  }

  /**
   * Only the class part is visited; for $obj::NAME this records a READ of $obj and the constant
   * name adds nothing.
   */
  public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
    final PhpExpression classReference = constantReference.getClassReference();

    if (classReference != null) {
      classReference.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
  }

  /**
   * Fallback for statements without their own visitor: statement instruction, then the children's
   * instructions, then resetCurrentValueAfterStatement for any value still pending.
   */
  public void visitPhpStatement(Statement statement) {
    addStatementInstruction(statement);

    super.visitPhpStatement(statement);

    resetCurrentValueAfterStatement();
  }

  /**
   * Each branch condition feeds a host that splits into a true condition, followed by that
   * branch's body, and a false condition that leads to the next elseif or the else. Every branch
   * that can fall through jumps to ifOutInstruction; without an else, the last false condition
   * falls straight into it.
   */
  public void visitPhpIf(If ifStatement) {
    addStatementInstruction(ifStatement);

    final PhpMarkerInstruction ifOutInstruction = new PhpMarkerInstruction();

    final PhpPsiElement condition = ifStatement.getCondition();
    final PhpHostInstructionImpl ifConditionHost = createHostInstruction();
    final PhpConditionInstructionImpl trueIfConditionInstruction = createTrueConditionInstruction(condition);
    final PhpConditionInstructionImpl falseIfConditionInstruction = createFalseConditionInstruction(condition);

    pushConditionTargets(trueIfConditionInstruction, falseIfConditionInstruction);

    if (condition != null) {
      condition.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
    popConditionTargets();

    addInstruction(ifConditionHost);
    addInstruction(trueIfConditionInstruction);

    final Statement thenStatement = ifStatement.getStatement();

    if (thenStatement != null) {
      thenStatement.accept(this);
    }

    // If the then-branch ended in return, break or similar, lastInstruction is already null and no
    // edge to ifOutInstruction is added.
    jump(ifOutInstruction);
    // The false branch starts from the host, not from the end of the then-branch.
    lastInstruction = ifConditionHost;
    addInstruction(falseIfConditionInstruction);

    final ElseIf[] elseIfBranches = ifStatement.getElseIfBranches();

    for (ElseIf elseIfBranch : elseIfBranches) {
      final PhpPsiElement elseIfCondition = elseIfBranch.getCondition();
      final PhpHostInstructionImpl elseIfConditionHost = createHostInstruction();
      final PhpConditionInstructionImpl trueElseIfConditionInstruction = createTrueConditionInstruction(elseIfCondition);
      final PhpConditionInstructionImpl falseElseIfConditionInstruction = createFalseConditionInstruction(elseIfCondition);

      pushConditionTargets(trueElseIfConditionInstruction, falseElseIfConditionInstruction);

      if (elseIfCondition != null) {
        elseIfCondition.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
      }

      popConditionTargets();

      addInstruction(elseIfConditionHost);
      addInstruction(trueElseIfConditionInstruction);

      final Statement elseIfThenStatement = elseIfBranch.getStatement();

      if (elseIfThenStatement != null) {
        elseIfThenStatement.accept(this);
      }

      jump(ifOutInstruction);
      // Each elseif starts from the previous condition's false branch.
      lastInstruction = elseIfConditionHost;
      addInstruction(falseElseIfConditionInstruction);
    }

    final Else elseBranch = ifStatement.getElseBranch();

    if (elseBranch != null) {
      final PhpPsiElement elseStatement = elseBranch.getStatement();

      if (elseStatement != null) {
        elseStatement.accept(this);
      }
    }

    // Reached by the jumps from every branch and by fall-through from the else body or the last
    // false condition.
    addInstruction(ifOutInstruction);
  }

  /**
   * Flow: init expressions, loop begin, all condition expressions, host, true branch with the
   * body, continue target, repeat expressions, loop end, jump back to begin; the host's false
   * branch leads to forOutInstruction. continue goes to continueTargetInstruction, so it still
   * runs the repeat expressions.
   */
  public void visitPhpFor(For forStatement) {
    addStatementInstruction(forStatement);
    final PhpMarkerInstruction loopBeginInstruction = new PhpMarkerInstruction();
    final PhpMarkerInstruction loopEndInstruction = new PhpMarkerInstruction();
    final PhpMarkerInstruction continueTargetInstruction = new PhpMarkerInstruction();
    final PhpMarkerInstruction forOutInstruction = new PhpMarkerInstruction();

    pushBreakContinueTargets(forStatement, forOutInstruction, continueTargetInstruction);

    final PhpPsiElement[] initialExpressions = PhpWorkaroundUtil.getInitialForExpressions(forStatement);

    // Init expressions are reset like statements, so $i = 0 records a WRITE of $i without an extra
    // READ.
    for (PhpPsiElement initialExpression : initialExpressions) {
      initialExpression.accept(this);
      resetCurrentValueAfterStatement();
    }

    addInstruction(loopBeginInstruction);

    final PhpPsiElement[] conditionalExpressions = PhpWorkaroundUtil.getConditionalForExpressions(forStatement);
    final PhpHostInstructionImpl conditionHost = createHostInstruction();
    final PhpConditionInstructionImpl trueConditionInstruction;
    final PhpConditionInstructionImpl falseConditionInstruction;

    // With several comma-separated conditions only the last one is attached to the condition
    // instructions, as it alone decides whether the loop runs; with none, both instructions carry
    // a null condition.
    if (conditionalExpressions.length > 0) {
      final PhpPsiElement condition = conditionalExpressions[conditionalExpressions.length - 1];
      trueConditionInstruction = createTrueConditionInstruction(condition);
      falseConditionInstruction = createFalseConditionInstruction(condition);
    } else {
      trueConditionInstruction = createTrueConditionInstruction(null);
      falseConditionInstruction = createFalseConditionInstruction(null);
    }

    pushConditionTargets(trueConditionInstruction, falseConditionInstruction);

    // Every condition expression is still visited in order, so reads in the earlier ones are
    // recorded too.
    for (PhpPsiElement conditionalExpression : conditionalExpressions) {
      conditionalExpression.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    popConditionTargets();

    addInstruction(conditionHost);
    addInstruction(trueConditionInstruction);

    final Statement loopBody = forStatement.getStatement();

    if (loopBody != null) {
      loopBody.accept(this);
    }

    addInstruction(continueTargetInstruction);

    final PhpPsiElement[] repeatedExpressions = PhpWorkaroundUtil.getRepeatedForExpressions(forStatement);

    for (PhpPsiElement repeatedExpression : repeatedExpressions) {
      repeatedExpression.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    addInstruction(loopEndInstruction);
    // The back edge goes to loopBeginInstruction, before the conditions, so each iteration
    // re-reads them.
    jump(loopBeginInstruction);
    // Resuming at the host adds its false edge, which leaves the loop.
    lastInstruction = conditionHost;
    addInstruction(falseConditionInstruction);
    addInstruction(forOutInstruction);

    popBreakContinueTargets();
  }

  /**
   * Like for but without init or repeat parts; continue targets loopBeginInstruction, so it
   * re-evaluates the condition.
   */
  public void visitPhpWhile(While whileStatement) {
    addStatementInstruction(whileStatement);
    final PhpMarkerInstruction loopBeginInstruction = new PhpMarkerInstruction();
    final PhpMarkerInstruction loopEndInstruction = new PhpMarkerInstruction();
    final PhpMarkerInstruction whileOutInstruction = new PhpMarkerInstruction();

    pushBreakContinueTargets(whileStatement, whileOutInstruction, loopBeginInstruction);

    addInstruction(loopBeginInstruction);

    final PhpPsiElement condition = whileStatement.getCondition();
    final PhpHostInstructionImpl conditionHost = createHostInstruction();
    final PhpConditionInstructionImpl trueConditionInstruction = createTrueConditionInstruction(condition);
    final PhpConditionInstructionImpl falseConditionInstruction = createFalseConditionInstruction(condition);

    pushConditionTargets(trueConditionInstruction, falseConditionInstruction);

    if (condition != null) {
      condition.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    popConditionTargets();

    addInstruction(conditionHost);
    addInstruction(trueConditionInstruction);

    final Statement whileBody = whileStatement.getStatement();

    if (whileBody != null) {
      whileBody.accept(this);
    }

    addInstruction(loopEndInstruction);

    jump(loopBeginInstruction);
    lastInstruction = conditionHost;
    addInstruction(falseConditionInstruction);
    addInstruction(whileOutInstruction);

    popBreakContinueTargets();
  }

  /**
   * Body first, then the condition; continue goes to continueTargetInstruction so it still
   * evaluates the condition instead of skipping it.
   */
  public void visitPhpDoWhile(DoWhile doWhileStatement) {
    addStatementInstruction(doWhileStatement);
    final PhpMarkerInstruction loopBeginInstruction = new PhpMarkerInstruction();
    final PhpMarkerInstruction doWhileOutInstruction = new PhpMarkerInstruction();
    final PhpMarkerInstruction continueTargetInstruction = new PhpMarkerInstruction();

    pushBreakContinueTargets(doWhileStatement, doWhileOutInstruction, continueTargetInstruction);

    addInstruction(loopBeginInstruction);

    final Statement doWhileBody = doWhileStatement.getStatement();

    if (doWhileBody != null) {
      doWhileBody.accept(this);
    }

    addInstruction(continueTargetInstruction);

    final PhpPsiElement condition = doWhileStatement.getCondition();
    final PhpHostInstructionImpl conditionHost = createHostInstruction();
    final PhpConditionInstructionImpl trueConditionInstruction = createTrueConditionInstruction(condition);
    final PhpConditionInstructionImpl falseConditionInstruction = createFalseConditionInstruction(condition);

    pushConditionTargets(trueConditionInstruction, falseConditionInstruction);

    if (condition != null) {
      condition.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    popConditionTargets();

    addInstruction(conditionHost);
    addInstruction(trueConditionInstruction);
    // The true branch loops back to the start of the body, not to the condition.
    jump(loopBeginInstruction);
    // Resuming at the host adds the false edge that leaves the loop.
    lastInstruction = conditionHost;
    addInstruction(falseConditionInstruction);
    addInstruction(doWhileOutInstruction);

    popBreakContinueTargets();
  }

  /**
   * The array expression is read once, before loopBeginInstruction. Each iteration passes the
   * host, which has an edge to foreachOutInstruction for when the elements run out and an edge on
   * to the key and value writes and the body; the body's end jumps back to the begin marker.
   * continue also targets loopBeginInstruction.
   */
  public void visitPhpForeach(ForeachStatement foreachStatement) {
    addStatementInstruction(foreachStatement);
    final PhpMarkerInstruction loopBeginInstruction = new PhpMarkerInstruction();
    final PhpMarkerInstruction loopEndInstruction = new PhpMarkerInstruction();
    final PhpMarkerInstruction foreachOutInstruction = new PhpMarkerInstruction();

    pushBreakContinueTargets(foreachStatement, foreachOutInstruction, loopBeginInstruction);

    final PsiElement array = PhpWorkaroundUtil.getForeachArray(foreachStatement);

    if (array != null) {
      array.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    addInstruction(loopBeginInstruction);
    final PhpHostInstructionImpl foreachHost = createHostInstruction();
    addInstruction(foreachHost);
    // jump links the host to the exit marker and clears the position; restoring the host right
    // after lets it also lead into the key and value writes.
    jump(foreachOutInstruction);
    lastInstruction = foreachHost;

    final Variable key = PhpWorkaroundUtil.getForeachKey(foreachStatement);

    if (key != null) {
      key.accept(this);
      resetCurrentValue(getForeachKeyValueAccessTypeByPrevSibling(key));
    }

    final Variable value = PhpWorkaroundUtil.getForeachValue(foreachStatement);

    if (value != null) {
      value.accept(this);
      resetCurrentValue(getForeachKeyValueAccessTypeByPrevSibling(value));
    }

    final Statement loopBodyStatement = foreachStatement.getStatement();

    if (loopBodyStatement != null) {
      loopBodyStatement.accept(this);
    }

    addInstruction(loopEndInstruction);
    // After this jump the position is unreachable, so foreachOutInstruction is entered only from
    // the host's edge and from break.
    jump(loopBeginInstruction);
    addInstruction(foreachOutInstruction);

    popBreakContinueTargets();
  }

  /**
   * Key and value are written on every iteration; PhpCodeInsightUtil decides whether the binding
   * is by reference, as in foreach ($a as &$v), which turns the write into WRITE_REF_ACCESS.
   */
  private static PhpAccessInstruction.Access getForeachKeyValueAccessTypeByPrevSibling(@NotNull Variable key) {
    if (PhpCodeInsightUtil.isForeachKeyOrValueAssignedByReference(key)) {
      return PhpAccessInstruction.Access.WRITE_REF_ACCESS;
    }

    return PhpAccessInstruction.Access.WRITE_ACCESS;
  }

  /**
   * Case arguments are evaluated in source order, each followed by a case condition instruction
   * that carries its body's start marker; after the last one, flow jumps to the default body or,
   * without a default, out of the switch. The bodies are then laid out in source order with
   * fall-through between them. break and continue both target switchOutInstruction.
   */
  public void visitPhpSwitch(PhpSwitch switchStatement) {
    addStatementInstruction(switchStatement);
    final PhpMarkerInstruction switchOutInstruction = new PhpMarkerInstruction();
    PhpMarkerInstruction defaultStatementBegin = null;

    pushBreakContinueTargets(switchStatement, switchOutInstruction, switchOutInstruction);

    final PsiElement switchArgument = switchStatement.getArgument();

    if (switchArgument != null) {
      switchArgument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    final PhpCase[] allCases = switchStatement.getAllCases();
    final PhpCase defaultCase = switchStatement.getDefaultCase();
    final PhpMarkerInstruction[] caseStatementBegins = new PhpMarkerInstruction[allCases.length];

    for (int i = 0; i < allCases.length; i++) {
      // The default case adds no comparison wherever it appears, but keeps its place among the
      // bodies, so fall-through into and out of it follows source order.
      if (allCases[i] == defaultCase) {
        defaultStatementBegin = new PhpMarkerInstruction();
        caseStatementBegins[i] = defaultStatementBegin;
      } else {
        final PsiElement caseArgument = allCases[i].getArgument();

        if (caseArgument != null) {
          caseArgument.accept(this);
          resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
        }

        caseStatementBegins[i] = new PhpMarkerInstruction();
        // No edge from this condition to its body's marker is added here; the marker is handed to
        // the instruction.
        PhpCaseConditionInstructionImpl lastCaseConditionInstruction = new PhpCaseConditionInstructionImpl(caseArgument, switchArgument, caseStatementBegins[i]);
        addInstruction(lastCaseConditionInstruction);
      }
    }

    // Reached only when the chain of case conditions is passed through without a match.
    jump(defaultStatementBegin != null ? defaultStatementBegin : switchOutInstruction);

    for (int i = 0; i < allCases.length; i++) {
      // Adding the marker after the previous body links fall-through from that body into this one.
      addInstruction(caseStatementBegins[i]);
      final PsiElement caseStatement = allCases[i].getStatement();

      if (caseStatement != null) {
        caseStatement.accept(this);
      }
    }

    addInstruction(switchOutInstruction);
    popBreakContinueTargets();
  }

  /**
   * The argument's reads come before the return instruction, which then jumps to the exit.
   */
  public void visitPhpReturn(PhpReturn returnStatement) {
    addStatementInstruction(returnStatement);
    final PsiElement argument = returnStatement.getArgument();

    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    addInstruction(new PhpReturnInstructionImpl(argument));
    jump(myExitInstruction);
  }

  /**
   * A break with no matching enclosing loop or switch gets an instruction with a null statement
   * and no jump, so flow continues after it. Example: break 2 inside a single loop finds a list of
   * size 1 and resolves to null.
   */
  public void visitPhpBreak(PhpBreak breakStatement) {
    addStatementInstruction(breakStatement);
    final PsiElement argument = breakStatement.getArgument();

    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    // A non-literal argument such as break $n counts as level 1.
    final BreakContinueTarget breakContinueTarget = getBreakContinueTarget(argument);
    final PhpBreakContinueInstructionImpl breakContinueInstruction = createBreakContinueInstruction(breakContinueTarget);

    addInstruction(breakContinueInstruction);

    if (breakContinueTarget != null) {
      jump(breakContinueTarget.getBreakTarget());
    }
  }

  /**
   * Same as break, but jumps to the target's continue marker; for a switch that is its exit
   * marker.
   */
  public void visitPhpContinue(PhpContinue continueStatement) {
    addStatementInstruction(continueStatement);
    final PsiElement argument = continueStatement.getArgument();

    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    final BreakContinueTarget breakContinueTarget = getBreakContinueTarget(argument);
    final PhpBreakContinueInstructionImpl breakContinueInstruction = createBreakContinueInstruction(breakContinueTarget);

    addInstruction(breakContinueInstruction);

    if (breakContinueTarget != null) {
      jump(breakContinueTarget.getContinueTarget());
    }
  }

  /**
   * Each argument is reset with UNSET_ACCESS, which is emitted only for a pending variable or
   * constant; unset($a['k']) therefore records only the READ of $a from the array access.
   */
  public void visitPhpUnset(PhpUnset unsetStatement) {
    addStatementInstruction(unsetStatement);
    final PhpPsiElement[] arguments = unsetStatement.getArguments();

    for (PhpPsiElement argument : arguments) {
      if (argument != null) {
        argument.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.UNSET_ACCESS);
      }
    }
  }

  /**
   * global $x binds the local name to a reference, recorded as WRITE_REF_ACCESS.
   */
  public void visitPhpGlobal(Global globalStatement) {
    addStatementInstruction(globalStatement);

    for (Variable variable : globalStatement.getVariables()) {
      if (variable != null) {
        variable.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.WRITE_REF_ACCESS);
      }
    }
  }

  /**
   * Each declared static variable is recorded as WRITE_ACCESS after the statement instruction.
   */
  public void visitPhpStaticStatement(PhpStaticStatement staticStatement) {
    addStatementInstruction(staticStatement);

    for (Variable variable : staticStatement.getVariables()) {
      if (variable != null) {
        variable.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.WRITE_ACCESS);
      }
    }
  }

  /**
   * Every argument is read in order after the statement instruction.
   */
  public void visitPhpEchoStatement(PhpEchoStatement echoStatement) {
    addStatementInstruction(echoStatement);

    for (PhpPsiElement argument : echoStatement.getArguments()) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
  }

  /**
   * The throw instruction gets a copy of the catch hosts of all enclosing try bodies, then flow
   * jumps to the exit; the copy keeps later pops from changing what it holds.
   */
  public void visitPhpThrow(PhpThrow throwStatement) {
    addStatementInstruction(throwStatement);
    final PsiElement argument = throwStatement.getArgument();

    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    final PhpLinearInstructionImpl throwInstruction = new PhpThrowInstructionImpl(argument, new ArrayList<>(myCatchMatchingList));

    addInstruction(throwInstruction);
    jump(myExitInstruction);
  }

  /**
   * Catch hosts are created and pushed before the try body so every call and throw inside it
   * carries them; they are popped before the catch clauses, so code inside a catch only carries
   * the hosts of outer try statements.
   */
  public void visitPhpTry(Try tryStatement) {
    addStatementInstruction(tryStatement);
    final PhpMarkerInstruction tryInstructionOut = new PhpMarkerInstruction();
    final Catch[] catches = tryStatement.getCatchClauses();
    final PhpHostInstructionImpl[] catchConditionHosts = new PhpHostInstructionImpl[catches.length];

    for (int i = 0; i < catches.length; i++) {
      catchConditionHosts[i] = createHostInstruction();
      myCatchMatchingList.add(catchConditionHosts[i]);
    }

    final Statement tryBody = tryStatement.getStatement();

    if (tryBody != null) {
      tryBody.accept(this);
    }

    // A try body that can complete normally jumps past the catch clauses.
    jump(tryInstructionOut);

    // Pops exactly the hosts pushed above, leaving those of outer try statements in place.
    for (int i = 0; i < catches.length; i++) {
      myCatchMatchingList.remove(myCatchMatchingList.size() - 1);
    }

    // Catches form a chain in source order: host, true catch condition, catch body, jump to the
    // end; from the host, the false condition leads on to the next catch's host.
    for (int i = 0; i < catches.length; i++) {
      final PhpHostInstructionImpl conditionHost = catchConditionHosts[i];
      final Catch aCatch = catches[i];
      final Variable exceptionVariable = aCatch.getException();
      final ClassReference exceptionType = aCatch.getExceptionType();
      final PhpCatchConditionInstructionImpl trueCatchConditionInstruction = createTrueCatchConditionInstruction(exceptionType, exceptionVariable);
      final PhpCatchConditionInstructionImpl falseCatchConditionInstruction = createFalseCatchConditionInstruction(exceptionType, exceptionVariable);

      // For the first catch the position is unreachable after the jump above, so its host gets no
      // edge from the try body; later hosts follow the previous false condition.
      addInstruction(conditionHost);
      addInstruction(trueCatchConditionInstruction);
      catches[i].accept(this);
      jump(tryInstructionOut);
      lastInstruction = conditionHost;
      addInstruction(falseCatchConditionInstruction);
    }

    // After the last false catch condition, an exception that no clause matches leaves the scope
    // through the exit.
    if (catches.length > 0) {
      jump(myExitInstruction);
    }

    // Join point for the try body's normal end and the end of every catch body.
    addInstruction(tryInstructionOut);
  }

  /**
   * Reached from visitPhpTry through catches[i].accept: the caught exception variable is written
   * first, then the catch body is visited.
   */
  public void visitPhpCatch(Catch phpCatch) {
    final Variable exceptionVariable = phpCatch.getException();

    if (exceptionVariable != null) {
      exceptionVariable.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.WRITE_ACCESS);
    }

    final Statement statement = phpCatch.getStatement();

    if (statement != null) {
      statement.accept(this);
    }
  }

  /**
   * Children first, so a variable nested inside this one is made pending; the reset then emits
   * whatever is pending as a read, and this variable becomes pending for its parent to classify.
   */
  public void visitPhpVariable(Variable variable) {
    super.visitPhpVariable(variable);

    resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    setCurrentValue(variable, false);
  }

  /**
   * Variables named in doc comments emit DOC_DEF_ACCESS at once, bypassing the pending value;
   * empty names are skipped.
   */
  public void visitPhpDocVariable(PhpDocVariable phpDocVariable) {
    super.visitPhpDocVariable(phpDocVariable);

    final String name = phpDocVariable.getName();

    if (StringUtil.isNotEmpty(name)) {
      addInstruction(new PhpAccessVariableInstructionImpl(phpDocVariable, name, PhpAccessInstruction.Access.DOC_DEF_ACCESS));
    }
  }

  /**
   * Constants become pending like variables; the enclosing reset emits a constant access unless
   * the name is blank or built-in.
   */
  public void visitPhpConstantReference(ConstantReference reference) {
    super.visitPhpConstantReference(reference);
    setCurrentValue(reference, false);
  }

  /**
   * super visits the arguments first, so the call instruction comes after their accesses. For
   * compact(), each argument that PhpCodeInsightUtil.toString turns into a non-empty string is
   * taken as a variable name: compact('a', 'b') records LIGHT_READ_ACCESS of a and of b.
   */
  public void visitPhpFunctionCall(FunctionReference reference) {
    super.visitPhpFunctionCall(reference);

    final String functionName = reference.getName();

    if (functionName != null && COMPACT_FUNCTION.equals(functionName)) {
      final ParameterList parameterList = reference.getParameterList();

      if (parameterList != null) {
        for (PsiElement parameter : parameterList.getParameters()) {
          if (parameter instanceof PhpPsiElement) {
            final String varName = PhpCodeInsightUtil.toString(parameter);

            if (StringUtil.isNotEmpty(varName)) {
              assert varName != null;
              final PhpAccessInstruction.Access access = PhpAccessInstruction.Access.LIGHT_READ_ACCESS;
              addInstruction(new PhpAccessVariableInstructionImpl((PhpPsiElement)parameter, varName, access));
            }
          }
        }
      }
    }

    processCall(reference);
  }

  /**
   * The call instruction carries a copy of the catch hosts enclosing it at this point, shared by
   * method and function calls.
   */
  private void processCall(@NotNull FunctionReference reference) {
    addInstruction(new PhpCallInstructionImpl(reference, new ArrayList<>(myCatchMatchingList)));
  }

  /**
   * The value is handled before the target, matching evaluation order: $a = $a + 1 records READ $a
   * then WRITE $a. With =& both become their reference kinds.
   */
  public void visitPhpAssignmentExpression(AssignmentExpression expr) {
    final boolean assignByReference = PhpWorkaroundUtil.isAssignByReference(expr);
    final PhpPsiElement value = expr.getValue();

    if (value != null) {
      value.accept(this);
      resetCurrentValue(assignByReference ? PhpAccessInstruction.Access.READ_REF_ACCESS : PhpAccessInstruction.Access.READ_ACCESS);
    }

    final PhpPsiElement variable = expr.getVariable();

    if (variable != null) {
      variable.accept(this);
      resetCurrentValue(assignByReference ? PhpAccessInstruction.Access.WRITE_REF_ACCESS : PhpAccessInstruction.Access.WRITE_ACCESS);
    }

    // The target stays pending as an expression result: ending a statement it adds nothing, but
    // inside an expression, as in foo($a = 1), it gets a READ.
    setCurrentValue(variable, true);
  }

  /**
   * Compound assignment: $a += $b records READ $b then READ_WRITE $a; nothing stays pending
   * afterwards.
   */
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    final PsiElement value = expression.getValue();

    if (value != null) {
      value.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    final PsiElement variable = expression.getVariable();

    if (variable != null) {
      variable.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_WRITE_ACCESS);
    }
  }

  /**
   * list($a, $b) = $arr reads $arr, then writes each target in order.
   */
  public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
    final PsiElement value = multiassignmentExpression.getValue();

    if (value != null) {
      value.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    final PhpPsiElement[] variables = multiassignmentExpression.getVariables();

    for (PhpPsiElement variable : variables) {
      variable.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.WRITE_ACCESS);
    }
  }

  /**
   * Each argument is reset right after it is visited. A plain variable argument gets an access
   * whose read-by-reference status comes from Variable.isWriteAccess(), so arguments passed by
   * reference count as READ_REF and the rest as READ.
   */
  public void visitPhpParameterList(ParameterList list) {
    final PsiElement[] parameters = list.getParameters();

    for (PsiElement parameter : parameters) {
      parameter.accept(this);

      if (parameter instanceof Variable) {
        resetCurrentValue(new PhpAccessInstruction.Access.DefaultAccess() {
          @Override
          public boolean isReadRef() {
            // Evaluated each time the access is queried, not when the instruction is built.
            return ((Variable)parameter).isWriteAccess();
          }

          @Override
          public boolean isRead() {
            return !isReadRef();
          }

          @Override
          public String toString() {
            return PhpBundle.message("control.flow.access.variable.readOrReadRef");
          }
        });
      } else {
        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
      }
    }
  }

  /**
   * Placeholder used as a jump target before its real successor exists; build() relinks its
   * predecessors to that successor and then disposes it.
   */
  private static class PhpMarkerInstruction extends PhpLinearInstructionImpl {
    @Nullable
    public final PhpInstructionImpl getSuccessor() {
      return mySuccessor;
    }

    /**
     * Clears its links once build() has rewired its neighbours.
     */
    public void dispose() {
      mySuccessor = null;
      getPredecessors().clear();
    }
  }

  private static PhpHostInstructionImpl createHostInstruction() {
    return new PhpHostInstructionImpl();
  }

  /**
   * The boolean tells which branch the instruction stands for; pushConditionTargets asserts true
   * for its first argument.
   */
  private static PhpConditionInstructionImpl createTrueConditionInstruction(@Nullable PsiElement condition) {
    return new PhpConditionInstructionImpl(condition, true);
  }

  private static PhpConditionInstructionImpl createFalseConditionInstruction(@Nullable PsiElement condition) {
    return new PhpConditionInstructionImpl(condition, false);
  }

  private static PhpCatchConditionInstructionImpl createTrueCatchConditionInstruction(@Nullable ClassReference exceptionType, @Nullable Variable exception) {
    return new PhpCatchConditionInstructionImpl(exceptionType, exception, true);
  }

  private static PhpCatchConditionInstructionImpl createFalseCatchConditionInstruction(@Nullable ClassReference exceptionType, @Nullable Variable exception) {
    return new PhpCatchConditionInstructionImpl(exceptionType, exception, false);
  }

  /**
   * A null target gives an instruction with no statement, as for a break outside any loop.
   */
  private static PhpBreakContinueInstructionImpl createBreakContinueInstruction(@Nullable BreakContinueTarget breakContinueTarget) {
    return new PhpBreakContinueInstructionImpl(breakContinueTarget != null ? breakContinueTarget.getStatement() : null);
  }

  private static PhpInterruptScriptInstructionImpl createInterruptScriptInstruction() {
    return new PhpInterruptScriptInstructionImpl();
  }

  /**
   * Computes, from the anchor's parent alone, the access kind a variable or operand gets,
   * following the choices the visitor methods make; any case not matched is READ_ACCESS. Example:
   * for $b in $a = &$b it returns READ_REF_ACCESS, and for $a WRITE_REF_ACCESS.
   */
  @NotNull
  public static PhpAccessInstruction.Access getAccess(@NotNull PhpPsiElement anchor) {
    final PsiElement variableParent = anchor.getParent();

    if (variableParent instanceof MultiassignmentExpression) {
      // In a list assignment every part except the right-hand value is a write target.
      return ((MultiassignmentExpression)variableParent).getValue() != anchor ? PhpAccessInstruction.Access.WRITE_ACCESS : PhpAccessInstruction.Access.READ_ACCESS;
    } else if (variableParent instanceof SelfAssignmentExpression) {
      return anchor == ((SelfAssignmentExpression)variableParent).getVariable() ? PhpAccessInstruction.Access.READ_WRITE_ACCESS : PhpAccessInstruction.Access.READ_ACCESS;
    } else if (variableParent instanceof AssignmentExpression) {
      final boolean assignByReference = PhpWorkaroundUtil.isAssignByReference((AssignmentExpression)variableParent);
      return ((AssignmentExpression)variableParent).getVariable() == anchor
             ? (assignByReference ? PhpAccessInstruction.Access.WRITE_REF_ACCESS : PhpAccessInstruction.Access.WRITE_ACCESS)
             : (assignByReference ? PhpAccessInstruction.Access.READ_REF_ACCESS : PhpAccessInstruction.Access.READ_ACCESS);
    } else if (variableParent instanceof ForeachStatement) {
      final ForeachStatement foreach = (ForeachStatement)variableParent;

      // An & token just before the key or value, ignoring whitespace, makes it a reference write;
      // with nothing before it the method falls through to READ_ACCESS.
      if (foreach.getKey() == anchor || foreach.getValue() == anchor) {
        final PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(anchor, true);

        if (prevSibling != null) {
          return (PhpTokenTypes.opBIT_AND == prevSibling.getNode().getElementType()) ? PhpAccessInstruction.Access.WRITE_REF_ACCESS : PhpAccessInstruction.Access.WRITE_ACCESS;
        }
      }
    } else if (variableParent instanceof UnaryExpression) {
      final IElementType parentType = variableParent.getNode().getElementType();

      // Increment and decrement both read and write; other unary operators keep the default read.
      if (parentType == PhpElementTypes.INFIX_WRITE_EXPRESSION || parentType == PhpElementTypes.POSTFIX_EXPRESSION) {
        return PhpAccessInstruction.Access.READ_WRITE_ACCESS;
      }
    } else if (variableParent instanceof ParameterList && anchor instanceof Variable) {
      // Like the access built in visitPhpParameterList, read-by-reference is decided by
      // Variable.isWriteAccess() when queried.
      return new PhpAccessInstruction.Access.DefaultAccess() {
        @Override
        public boolean isReadRef() {
          return ((Variable)anchor).isWriteAccess();
        }

        @Override
        public boolean isRead() {
          return !isReadRef();
        }

        @Override
        public String toString() {
          return PhpBundle.message("control.flow.access.variable.readOrReadRef");
        }
      };
    } else if (variableParent instanceof PhpUnset) {
      // Only variables are unset; any other argument inside unset counts as a read.
      return anchor instanceof Variable ? PhpAccessInstruction.Access.UNSET_ACCESS : PhpAccessInstruction.Access.READ_ACCESS;
    } else if (variableParent instanceof PhpEmpty || variableParent instanceof PhpIsset) {
      return PhpAccessInstruction.Access.LIGHT_READ_ACCESS;
    } else if (variableParent instanceof Global) {
      return PhpAccessInstruction.Access.WRITE_REF_ACCESS;
    } else if (variableParent instanceof Catch) {
      return PhpAccessInstruction.Access.WRITE_ACCESS;
    } else if (variableParent instanceof PhpUseList) {
      return PhpWorkaroundUtil.isReadReference(anchor) ? PhpAccessInstruction.Access.READ_REF_ACCESS : PhpAccessInstruction.Access.READ_ACCESS;
    } else {
      // static declarations are recognised by element type rather than by class.
      final IElementType parentType = variableParent.getNode().getElementType();

      if (parentType == PhpElementTypes.STATIC_STATEMENT) {
        return PhpAccessInstruction.Access.WRITE_ACCESS;
      }
    }

    return PhpAccessInstruction.Access.READ_ACCESS;
  }
}
