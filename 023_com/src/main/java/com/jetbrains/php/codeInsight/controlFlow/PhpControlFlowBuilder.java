/*
 * Builds a control-flow graph for one PHP scope holder by visiting its PSI children. Each visit
 * appends instructions through addInstruction, which links each new instruction after the current
 * tail, lastInstruction. A null tail means the current path is unreachable, and setting the tail
 * back to a saved host instruction starts a second branch from the same point. Marker instructions
 * stand in for targets that aren't placed yet (loop exits, break/continue, goto, finally), and
 * build() splices them out after traversal, then numbers what remains. Visits leave a pending
 * "current value" that resetCurrentValue turns into an access instruction of the kind the caller
 * chooses, while stacks of condition, break/continue, catch and finally targets carry the nesting
 * context.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.containers.Stack;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessConstantInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessFieldByVariableInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessFieldInObjectContextInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpArrayAccessInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpBaseCaseConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpBreakContinueInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpCallInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpCaseConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpCatchConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpClassDeclarationInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpConstantDeclarationInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpConstructorCallInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpEntryPointInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpExitPointInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpFinallyEndInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpFunctionDeclarationInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpGotoLabelDefinitionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpHostInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpIncludeInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInterruptScriptInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpLinearInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpReturnInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpStatementInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpThrowInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpTryInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpVariableDocDeclarationInstructionImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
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
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExit;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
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
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every field below is traversal state that fills up while build() walks the scope holder's
 * children.
 */
public class PhpControlFlowBuilder extends PhpRecursiveElementVisitor {
  /**
   * Compared with PhpLangUtil.equalsFunctionNames in visitPhpFunctionCall, where compact()
   * arguments become light reads of the named variables.
   */
  private static final String COMPACT_FUNCTION = "compact";
  /**
   * Compared the same way, so an assert() call splits the flow on its first argument.
   */
  private static final String ASSERT_FUNCTION = "assert";

  /**
   * Its children are what build() visits; the holder itself gets no instruction.
   */
  @NotNull
  private final PhpScopeHolder myScopeHolder;
  @NotNull
  private final List<PhpInstruction> instructions = new ArrayList<>();
  @NotNull
  private final List<PhpMarkerInstruction> myMarkerInstructions = new SmartList<>();

  @NotNull
  private final List<BreakContinueTarget> myBreakContinueTargetList = new SmartList<>();

  @NotNull
  private final List<PhpHostInstruction> myCatchMatchingList = new SmartList<>();

  @NotNull
  private final SmartList<PhpFinallyInstructionsBlock> myFinallyBlocks = new SmartList<>();

  /**
   * Condition instructions of the enclosing conditional constructs; a short-circuit operator peeks
   * here to jump straight to its parent's true result.
   */
  @NotNull
  private final Stack<PhpConditionInstructionImpl> myTrueTargets = new Stack<>();
  /**
   * Kept in step with myTrueTargets: every push and pop touches both stacks.
   */
  @NotNull
  private final Stack<PhpConditionInstructionImpl> myFalseTargets = new Stack<>();

  /**
   * Created on first use; maps a label to its definition instruction, so a later goto can jump
   * backwards directly.
   */
  @Nullable
  private Map<String, PhpGotoLabelDefinitionInstructionImpl> myLabelToDefinitionInstruction = null;
  /**
   * Created on first use; holds the markers of gotos that were visited before their label, keyed
   * by label name.
   */
  @Nullable
  private MultiMap<String, PhpMarkerInstruction> myLabelToGotoInstruction = null;


  /**
   * Element whose access hasn't been emitted yet; the enclosing visit decides the access kind when
   * it calls resetCurrentValue.
   */
  private PhpPsiElement myCurrentValue = null;
  /**
   * When set, resetCurrentValueWeak and field receivers use this kind instead of READ; isset,
   * ternary/coalesce conditions and list assignment set it and then clear it to null.
   */
  private PhpAccessInstruction.Access myParentAccess = null;
  /**
   * True when the pending value is an expression result whose main access was already emitted,
   * such as an assignment target; a statement-end reset then emits nothing for it.
   */
  private boolean myCurrentValueIsExpressionResult = false;
  /**
   * If non-null, resetCurrentValue emits a second access of this kind to the same variable right
   * after the first.
   */
  private PhpAccessInstruction.Access myCurrentValuePostAccess = null;

  /**
   * Tail of the path being built; null after a jump or interrupt, so the next instruction added
   * gets no edge from the dead path.
   */
  @Nullable
  private PhpInstructionImpl lastInstruction = null;
  @NotNull
  private final PhpEntryPointInstructionImpl myEntryInstruction = new PhpEntryPointInstructionImpl();
  @NotNull
  private final PhpExitPointInstructionImpl myExitInstruction = new PhpExitPointInstructionImpl();


  /**
   * Ties a loop or switch statement to its break and continue destinations; a switch uses the same
   * marker for both.
   */
  private static class BreakContinueTarget {
    @NotNull private final PhpInstructionImpl myBreakTarget;
    @NotNull private final PhpInstructionImpl myContinueTarget;
    @NotNull private final Statement myStatement;

    private BreakContinueTarget(@NotNull Statement statement, @NotNull PhpInstructionImpl breakTarget, @NotNull PhpInstructionImpl continueTarget) {
      myStatement = statement;
      myBreakTarget = breakTarget;
      myContinueTarget = continueTarget;
    }

    @NotNull
    public PhpInstructionImpl getBreakTarget() {
      return myBreakTarget;
    }

    @NotNull
    public PhpInstructionImpl getContinueTarget() {
      return myContinueTarget;
    }

    @NotNull
    public Statement getStatement() {
      return myStatement;
    }
  }

  public PhpControlFlowBuilder(@NotNull PhpScopeHolder scopeHolder) {
    myScopeHolder = scopeHolder;
  }

  /**
   * Runs the whole build: entry, children, exit, then marker removal and numbering. It relies on
   * fresh state, because nothing here clears the instruction list between calls.
   */
  public PhpControlFlow build() {
    addInstruction(myEntryInstruction);
    myScopeHolder.acceptChildren(this);

    addInstruction(myExitInstruction);

    for (PhpMarkerInstruction curInstruction : myMarkerInstructions) {
      // Removes the marker from its own predecessors, so it is never rewired to point at itself.
      Collection<PhpInstruction> predInstructions = curInstruction.getPredecessors();
      predInstructions.remove(curInstruction);

      // Null when the marker ended a path that never continued, such as a goto whose label never
      // appears.
      PhpInstructionImpl successor = curInstruction.getSuccessor();

      // Every edge that entered the marker now goes straight to the marker's successor.
      for (PhpInstruction predInstruction : predInstructions) {
        ((PhpInstructionImpl)predInstruction).replaceSuccessor(curInstruction, successor);
      }
      // The successor's predecessor set swaps the marker for the marker's own predecessors, which
      // keeps both directions of the edges consistent.
      if (successor != null) {
        successor.getPredecessors().remove(curInstruction);
        successor.getPredecessors().addAll(predInstructions);
      }
      // Clears the marker's links so no remaining instruction refers to it through them.
      curInstruction.dispose();
    }

    myMarkerInstructions.clear();

    // myNumber is a short, so it equals the list position only up to 32767 instructions.
    for (int i = 0; i < instructions.size(); i++) {
      ((PhpInstructionImpl)instructions.get(i)).myNumber = (short)i;
    }
    return new PhpControlFlowImpl(instructions.toArray(new PhpInstruction[0]));
  }


  /**
   * Nothing is emitted; the next addInstruction just starts a path with no predecessor.
   */
  private void interruptFlow() {
    lastInstruction = null;
  }


  /**
   * Links the new instruction after the current tail when there is one, and makes it the new tail.
   * Markers go to the marker list, to be spliced out in build(), and never reach the instruction
   * list. For example, adding A and then B gives the edge A→B, with B as the tail.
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
   * Marks the start of a statement in the flow; statement visitors call this before visiting their
   * parts.
   */
  private PhpStatementInstruction addStatementInstruction(@NotNull Statement statement) {
    PhpStatementInstructionImpl statementInstruction = new PhpStatementInstructionImpl(statement);
    addInstruction(statementInstruction);
    return statementInstruction;
  }

  /**
   * Adds an edge from the tail to a target that may sit earlier in the list or be a marker placed
   * later, then cuts the path. When the tail is already null, no edge is added, so dead code
   * leaves no edge behind.
   */
  private void jump(@NotNull PhpInstructionImpl endInstruction) {
    if (lastInstruction != null) {
      lastInstruction.join(endInstruction);
      interruptFlow();
    }
  }

  /**
   * Must match an earlier push; on an empty list the remove(-1) call throws.
   */
  private void popBreakContinueTargets() {
    myBreakContinueTargetList.remove(myBreakContinueTargetList.size() - 1);
  }

  private void pushBreakContinueTargets(@NotNull Statement statement, @NotNull PhpMarkerInstruction breakTarget, @NotNull PhpMarkerInstruction continueTarget) {
    myBreakContinueTargetList.add(new BreakContinueTarget(statement, breakTarget, continueTarget));
  }


  /**
   * The asserts check that the true and false instructions were not swapped; they run only when
   * assertions are enabled.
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
   * Turns the pending value into at most one access instruction, plus the optional post access,
   * then clears it. Only simple shapes qualify: a variable with a readable name, a non-built-in
   * constant, a field on a variable or self-reference receiver, and a variable element with a
   * constant key. Anything else is dropped without an instruction.
   */
  private void resetCurrentValue(@NotNull PhpAccessInstruction.Access access, boolean resetExpressionsResults) {
    if (myCurrentValue instanceof Variable) {
      Variable variable = (Variable)myCurrentValue;

      if (variable.canReadName()) {
        CharSequence variableName = variable.getNameCS();

        // Statement-end resets pass false, so `$a = 1;` yields only the write. Inside `foo($a =
        // 1)` the parameter list forces a reset, so a read of $a follows the write.
        if (!myCurrentValueIsExpressionResult || resetExpressionsResults) {
          addInstruction(new PhpAccessVariableInstructionImpl(variable, variableName, access));
        }

        if (myCurrentValuePostAccess != null) {
          addInstruction(new PhpAccessVariableInstructionImpl(variable, variableName, myCurrentValuePostAccess));
        }
      }
    }
    else if (myCurrentValue instanceof ConstantReference) {
      ConstantReference constantReference = (ConstantReference)myCurrentValue;
      CharSequence constantName = constantReference.getNameCS();

      // Empty names and built-in constants produce no access instruction.
      if (!StringUtil.isEmpty(constantName) && !PhpLangUtil.isBuiltInConstant(constantName)) {
        addInstruction(new PhpAccessConstantInstructionImpl(constantReference, access, constantName));
      }
    }
    else if (myCurrentValue instanceof FieldReference) {
      FieldReference fieldReference = (FieldReference)myCurrentValue;
      CharSequence fieldName = fieldReference.getNameCS();

      if (!StringUtil.isEmpty(fieldName)) {
        PhpExpression reference = fieldReference.getClassReference();

        // For `$obj->name` the instruction records the field name together with the receiver
        // variable's name.
        if (reference instanceof Variable) {
          CharSequence variableName = ((Variable)reference).getNameCS();

          if (!StringUtil.isEmpty(variableName)) {
            addInstruction(new PhpAccessFieldByVariableInstructionImpl(fieldName, variableName, fieldReference, access));
          }
        }
        else if (reference instanceof ClassReference && PhpLangUtil.isSelfReference((ClassReference)reference)) {
          addInstruction(new PhpAccessFieldInObjectContextInstructionImpl(fieldName, fieldReference, access));
        }
      }
    }
    else if (myCurrentValue instanceof ArrayAccessExpression) {
      ArrayAccessExpression accessExpression = (ArrayAccessExpression)myCurrentValue;
      PsiElement value = accessExpression.getValue();

      // Only a direct variable base with a constant key qualifies. `$arr['k']` records ("arr",
      // "k"), while in `$a['x']['y']` the outer value is itself an array access, so nothing is
      // recorded for the outer level.
      if (value instanceof Variable) {
        CharSequence variableName = ((Variable)value).getNameCS();

        if (!StringUtil.isEmpty(variableName)) {
          ArrayIndex arrayIndex = accessExpression.getIndex();
          if (arrayIndex != null) {
            CharSequence key = PhpCodeInsightUtil.getKey(arrayIndex);
            if (!StringUtil.isEmpty(key)) {
              addInstruction(new PhpArrayAccessInstructionImpl(variableName, key, accessExpression, access));
            }
          }
        }
      }
    }
    // After clearing, a reset with no new pending value emits nothing.
    myCurrentValue = null;
    myCurrentValueIsExpressionResult = true;
    myCurrentValuePostAccess = null;
  }

  /**
   * For isset($a[$k]), the array-access visit resets base $a through here while isset has set
   * myParentAccess to ISSET, so $a gets ISSET_ACCESS rather than READ.
   */
  private void resetCurrentValueWeak(@NotNull PhpAccessInstruction.Access access) {
    resetCurrentValue(myParentAccess == null ? access : myParentAccess, true);
  }

  /**
   * Forces emission even when the pending value is an expression result.
   */
  private void resetCurrentValue(@NotNull PhpAccessInstruction.Access access) {
    resetCurrentValue(access, true);
  }

  /**
   * Flushes whatever an expression statement left pending as a read, but skips expression results
   * so that assignments aren't read back.
   */
  private void resetCurrentValueAfterStatement() {
    resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS, false);
  }

  /**
   * Overwrites without emitting anything; a value still pending is lost unless the caller reset it
   * first.
   */
  private void setCurrentValue(@Nullable PhpPsiElement currentValue, boolean isExpressionResult) {
    myCurrentValue = currentValue;
    myCurrentValueIsExpressionResult = isExpressionResult;
  }

  private void processFollowingDocComment(@Nullable PsiElement value) {
    if (value != null) {
      PhpDocComment docComment = (PhpDocComment)PhpPsiUtil.findNextSiblingOfAnyType(value, PhpDocElementTypes.DOC_COMMENT);

      if (docComment != null) {
        docComment.accept(this);
      }
    }
  }

  /**
   * Unwraps parentheses and reads a numeric level with PhpCodeInsightUtil.toInt, so `break (2);`
   * means level 2; a missing or non-numeric argument falls back to level 1.
   */
  @Nullable
  private BreakContinueTarget getBreakContinueTarget(@Nullable PsiElement argument) {

    while (argument instanceof ParenthesizedExpression) {
      argument = ((ParenthesizedExpression)argument).getArgument();
    }

    if (argument != null) {
      Integer arg = PhpCodeInsightUtil.toInt(argument);
      if (arg == null) {
        return getBreakContinueTarget(1);
      }
      return getBreakContinueTarget(arg);
    }

    return getBreakContinueTarget(1);
  }

  /**
   * With [while, for] on the list, `break 2` resolves to index 2 - 2 = 0, the while. `break 3`
   * exceeds the depth and gives null, and levels of 0 or less are treated as 1.
   */
  @Nullable
  private BreakContinueTarget getBreakContinueTarget(int number) {
    if (number < 1) {
      number = 1;
    }

    if (number > myBreakContinueTargetList.size()) {
      return null;
    }

    return myBreakContinueTargetList.get(myBreakContinueTargetList.size() - number);
  }


  @NotNull
  private Map<String, PhpGotoLabelDefinitionInstructionImpl> getLabelToDefinitionInstructionMap() {
    if (myLabelToDefinitionInstruction == null) {
      myLabelToDefinitionInstruction = new THashMap<>();
    }
    return myLabelToDefinitionInstruction;
  }


  @NotNull
  private MultiMap<String, PhpMarkerInstruction> getLabelToGotoInstructionMap() {
    if (myLabelToGotoInstruction == null) {
      myLabelToGotoInstruction = new MultiMap<>();
    }
    return myLabelToGotoInstruction;
  }


  /**
   * A class is one declaration instruction; its members aren't traversed by this builder.
   */
  @Override
  public void visitPhpClass(PhpClass clazz) {
    addInstruction(createClassDeclarationInstruction(clazz));
  }


  /**
   * Namespace contents aren't visited from here.
   */
  @Override
  public void visitPhpNamespace(PhpNamespace namespace) {
    // NOP
  }


  /**
   * Closure bodies aren't traversed. Only the variables the closure uses are read, at the
   * closure's position: by-reference uses as READ_REF and the others as READ. Named functions
   * become a single declaration instruction.
   */
  @Override
  public void visitPhpFunction(Function function) {
    if (function.isClosure()) {
      Collection<Variable> variables = PhpPsiUtil.getUsedVariables(function);

      for (Variable variable : variables) {
        if (variable != null) {
          variable.accept(this);
          resetCurrentValue(PhpWorkaroundUtil.isReadReference(variable) ? PhpAccessInstruction.Access.READ_REF_ACCESS : PhpAccessInstruction.Access.READ_ACCESS);
        }
      }
    }
    else {
      addInstruction(createFunctionDeclarationInstruction(function));
    }
  }


  @Override
  public void visitPhpUseList(PhpUseList useList) {
    // NOP
  }


  /**
   * A define() call visits all its children, both name and value arguments, while a const
   * declaration visits only its value. In both cases the declaration instruction follows the
   * value's accesses.
   */
  @Override
  public void visitPhpConstant(Constant constant) {
    if (constant instanceof PhpDefine) {
      constant.acceptChildren(this);
    }
    else {
      PsiElement value = constant.getValue();
      if (value != null) {
        value.accept(this);
      }
    }
    addInstruction(new PhpConstantDeclarationInstructionImpl(constant));
  }


  /**
   * The argument is read first, then interrupt() ends the path at the exit instruction.
   */
  @Override
  public void visitPhpExit(PhpExit exitExpression) {
    PhpPsiElement argument = exitExpression.getArgument();
    if (argument != null) {
      argument.accept(this);

      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    interrupt();
  }

  /**
   * Unlike exit, an include leaves the path open, so the flow continues after the include
   * instruction.
   */
  @Override
  public void visitPhpInclude(Include include) {
    PhpPsiElement argument = include.getArgument();
    if (argument != null) {
      argument.accept(this);

      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    addInstruction(new PhpIncludeInstructionImpl());
  }

  /**
   * myParentAccess is set around each operand so nested bases, like $a in isset($a['k']), also get
   * ISSET_ACCESS. It is then set back to null rather than to any earlier value.
   */
  @Override
  public void visitPhpIsset(PhpIsset issetExpression) {
    for (PhpExpression variable : issetExpression.getVariables()) {
      if (variable != null) {
        myParentAccess = PhpAccessInstruction.Access.ISSET_ACCESS;
        variable.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.ISSET_ACCESS);
        myParentAccess = null;
      }
    }
  }

  /**
   * No parent access is set here, so only the operand itself gets LIGHT_READ, while nested bases
   * are plain reads.
   */
  @Override
  public void visitPhpEmpty(PhpEmpty emptyExpression) {
    for (PhpExpression variable : emptyExpression.getVariables()) {
      if (variable != null) {
        variable.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.LIGHT_READ_ACCESS);
      }
    }
  }

  @Override
  public void visitPhpPrint(PhpPrintExpression printExpression) {
    PhpPsiElement argument = printExpression.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
  }


  /**
   * The inner result is read once, then the argument stays pending as an expression result. For
   * `($a);` the statement-end reset adds nothing more, but a forced reset from an enclosing
   * expression records a second read.
   */
  @Override
  public void visitPhpParenthesizedExpression(ParenthesizedExpression expression) {
    PhpPsiElement argument = expression.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    setCurrentValue(argument, true);
  }


  /**
   * Visiting a variable twice flushes the first visit's pending value as READ. So `$i++` yields
   * READ then WRITE and returns with nothing pending. `++$i` does the same but leaves $i pending
   * as an expression result, and every other operator just reads the operand.
   */
  @Override
  public void visitPhpUnaryExpression(UnaryExpression expr) {
    PhpPsiElement value = expr.getValue();

    if (value != null) {
      value.accept(this);

      IElementType expressionType = expr.getNode().getElementType();

      if (expressionType == PhpElementTypes.POSTFIX_EXPRESSION) {
        value.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.WRITE_ACCESS);
        return;
      }
      else if (expressionType == PhpElementTypes.INFIX_WRITE_EXPRESSION) {
        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);

        value.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.WRITE_ACCESS);
      }
      else {
        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
      }
    }
    setCurrentValue(value, true);
  }


  /**
   * The && and || operators get short-circuit edges. The ?? operator is modelled as a conditional
   * whose condition, its left operand with ISSET access, is also the value on the true path. Any
   * other operator reads its left operand and then its right. A null operation type visits
   * nothing.
   */
  @Override
  public void visitPhpBinaryExpression(BinaryExpression expression) {
    IElementType type = expression.getOperationType();

    if (PhpLangUtil.isShortCircuitAndOperator(type)) {
      processShortCircuitExpression(expression, false);
    }
    else if (PhpLangUtil.isShortCircuitOrOperator(type)) {
      processShortCircuitExpression(expression, true);
    }
    else if (type == PhpTokenTypes.opCOALESCE) {
      PsiElement trueVariant = expression.getLeftOperand();
      PsiElement falseVariant = expression.getRightOperand();

      processTrueFalseExpression(trueVariant, PhpAccessInstruction.Access.ISSET_ACCESS, trueVariant, falseVariant);
    }
    else if (type != null) {
      PsiElement leftOperand = expression.getLeftOperand();
      if (leftOperand != null) {
        leftOperand.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
      }

      PsiElement rightOperand = expression.getRightOperand();
      if (rightOperand != null) {
        rightOperand.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
      }
    }
  }


  /**
   * For `$a && $b` (trueBranchFirst false), $a's false result leaves early while its true result
   * evaluates $b. For || the true result leaves early. Both paths rejoin at binaryOut.
   */
  public void processShortCircuitExpression(@NotNull BinaryExpression expression, boolean trueBranchFirst) {
    PhpMarkerInstruction binaryOut = new PhpMarkerInstruction();

    PsiElement leftOperand = expression.getLeftOperand();

    PhpHostInstructionImpl conditionHost = createHostInstruction();

    PhpConditionInstructionImpl trueConditionInstruction = createTrueConditionInstruction(leftOperand);
    PhpConditionInstructionImpl falseConditionInstruction = createFalseConditionInstruction(leftOperand);

    // Nested operators in the left operand use these instructions as targets. In `($a || $b) &&
    // $c`, $a being true jumps straight to this && operator's true condition instruction.
    pushConditionTargets(trueConditionInstruction, falseConditionInstruction);

    if (leftOperand != null) {
      leftOperand.accept(this);
    }
    resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);

    // Popped before the jump and the right operand, so both see the enclosing targets. In `if ($a
    // && $b)`, $a being false jumps directly to the if statement's false condition instruction.
    popConditionTargets();

    addInstruction(conditionHost);

    addInstruction(trueBranchFirst ? trueConditionInstruction : falseConditionInstruction);

    Stack<PhpConditionInstructionImpl> firstBranch = trueBranchFirst ? myTrueTargets : myFalseTargets;
    // With no enclosing condition, the early exit just skips to binaryOut; the value's result then
    // flows on to whatever consumes it.
    if (firstBranch.empty()) {
      jump(binaryOut);
    }
    else {
      jump(firstBranch.peek());
    }

    // The second branch also starts at the condition host, which gives the host its two outgoing
    // edges.
    lastInstruction = conditionHost;

    addInstruction(trueBranchFirst ? falseConditionInstruction : trueConditionInstruction);

    PsiElement rightOperand = expression.getRightOperand();
    if (rightOperand != null) {
      rightOperand.accept(this);
    }
    resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);

    addInstruction(binaryOut);
  }


  @Override
  public void visitPhpTernaryExpression(TernaryExpression expression) {
    PhpPsiElement condition = expression.getCondition();
    PhpPsiElement trueVariant = expression.getTrueVariant();
    PhpPsiElement falseVariant = expression.getFalseVariant();

    processTrueFalseExpression(condition, PhpAccessInstruction.Access.READ_ACCESS, trueVariant, falseVariant);
  }


  /**
   * Builds a diamond: condition, host, the true branch to ternaryOut, then from the host again the
   * false branch to ternaryOut. conditionAccess also goes into myParentAccess, so in `$a['k'] ??
   * 0` the base $a gets ISSET as well.
   */
  public void processTrueFalseExpression(@Nullable PsiElement condition,
                                         @NotNull PhpAccessInstruction.Access conditionAccess,
                                         @Nullable PsiElement trueVariant,
                                         @Nullable PsiElement falseVariant) {
    PhpMarkerInstruction ternaryOut = new PhpMarkerInstruction();

    PhpHostInstructionImpl conditionHost = createHostInstruction();

    PhpConditionInstructionImpl trueConditionInstruction = createTrueConditionInstruction(condition);
    PhpConditionInstructionImpl falseConditionInstruction = createFalseConditionInstruction(condition);

    // Short-circuit operators inside the condition jump straight to these true and false
    // instructions.
    pushConditionTargets(trueConditionInstruction, falseConditionInstruction);

    if (condition != null) {
      myParentAccess = conditionAccess;

      condition.accept(this);
      resetCurrentValue(conditionAccess);

      myParentAccess = null;
    }

    popConditionTargets();

    addInstruction(conditionHost);

    addInstruction(trueConditionInstruction);
    if (trueVariant != null) {
      trueVariant.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    // ternaryOut is placed only at the end, so this forward edge lands on a marker that build()
    // later replaces with whatever follows the expression.
    jump(ternaryOut);

    lastInstruction = conditionHost;

    addInstruction(falseConditionInstruction);

    if (falseVariant != null) {
      falseVariant.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    addInstruction(ternaryOut);
  }


  /**
   * Keys are plain reads, while values use the weak reset, so an enclosing myParentAccess such as
   * ISSET or WRITE replaces READ for them. Children that are neither hash elements nor values are
   * skipped.
   */
  @Override
  public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
    PsiElement[] children = expression.getChildren();

    for (PsiElement child : children) {
      IElementType childType = child.getNode().getElementType();

      if (PhpElementTypes.HASH_ARRAY_ELEMENT == childType) {
        PsiElement key = PhpPsiUtil.getChildOfType(child, PhpElementTypes.ARRAY_KEY);
        if (key != null) {
          key.accept(this);
          resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
        }

        PsiElement value = PhpPsiUtil.getChildOfType(child, PhpElementTypes.ARRAY_VALUE);
        if (value != null) {
          value.accept(this);
          resetCurrentValueWeak(PhpAccessInstruction.Access.READ_ACCESS);
        }
      }
      else if (PhpElementTypes.ARRAY_VALUE == childType) {
        child.accept(this);
        resetCurrentValueWeak(PhpAccessInstruction.Access.READ_ACCESS);
      }
    }
  }


  /**
   * Base and index are flushed here, but the whole element stays pending. In `$a['k'] = 1;` the
   * base $a is read, then the assignment resets the element as WRITE, recording ("a", "k").
   */
  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
    PsiElement value = expression.getValue();
    if (value != null) {
      value.accept(this);
      resetCurrentValueWeak(PhpAccessInstruction.Access.READ_ACCESS);
    }

    ArrayIndex arrayIndex = expression.getIndex();
    if (arrayIndex != null) {
      arrayIndex.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    setCurrentValue(expression, false);
  }


  /**
   * The receiver is reset with the parent access unless that access is a write, in which case it
   * falls back to READ. In `list($o->f) = $arr;` the receiver $o is read, and only the field
   * itself gets WRITE from the list assignment.
   */
  @Override
  public void visitPhpFieldReference(FieldReference fieldReference) {
    PhpPsiElement classReference = fieldReference.getClassReference();
    if (classReference != null) {
      for (PhpPsiElement nextPsiSibling = classReference.getNextPsiSibling(); nextPsiSibling != null; nextPsiSibling = nextPsiSibling.getNextPsiSibling()) {
        //process array access indexes
        nextPsiSibling.accept(this);
      }

      classReference.accept(this);

      PhpAccessInstruction.Access access = myParentAccess != null && !myParentAccess.isWrite() && !myParentAccess.isWriteRef() ? myParentAccess
                                                                                                                               : PhpAccessInstruction.Access.READ_ACCESS;

      resetCurrentValue(access);
    }
    setCurrentValue(fieldReference, false);
  }


  /**
   * Evaluation order here is any dynamic part that sits between the receiver and the argument
   * list, then the receiver, then the arguments, then the call instruction.
   */
  @Override
  public void visitPhpMethodReference(MethodReference reference) {
    ParameterList parameterList = reference.getParameterList();
    PhpPsiElement classReference = reference.getClassReference();

    if (classReference != null) {
      PhpPsiElement nextPsiSibling = classReference.getNextPsiSibling();
      // The sibling is visited only when it is not the argument list itself, so the arguments are
      // never visited twice.
      if (nextPsiSibling != null && nextPsiSibling != parameterList) {
        //process array access indexes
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
   * Only the class part is visited and read; the constant itself gets no access instruction.
   */
  @Override
  public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
    PhpExpression classReference = constantReference.getClassReference();
    if (classReference != null) {
      classReference.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
  }


  /**
   * Fallback for statements without their own visitor: statement instruction first, children next,
   * and finally any value still pending is flushed as a read.
   */
  @Override
  public void visitPhpStatement(Statement statement) {
    addStatementInstruction(statement);
    super.visitPhpStatement(statement);
    resetCurrentValueAfterStatement();
  }


  @Override
  public void visitPhpIf(If ifStatement) {
    addStatementInstruction(ifStatement);

    // Every branch end jumps to this marker, which is placed after the else part.
    PhpMarkerInstruction ifOutInstruction = new PhpMarkerInstruction();
    //if conditions
    PhpPsiElement condition = ifStatement.getCondition();

    PhpHostInstructionImpl ifConditionHost = createHostInstruction();

    PhpConditionInstructionImpl trueIfConditionInstruction = createTrueConditionInstruction(condition);
    PhpConditionInstructionImpl falseIfConditionInstruction = createFalseConditionInstruction(condition);

    // With these targets pushed, short-circuit operands in the condition jump directly into the
    // matching branch.
    pushConditionTargets(trueIfConditionInstruction, falseIfConditionInstruction);

    if (condition != null) {
      condition.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    popConditionTargets();

    addInstruction(ifConditionHost);

    addInstruction(trueIfConditionInstruction);

    Statement thenStatement = ifStatement.getStatement();
    if (thenStatement != null) {
      thenStatement.accept(this);
    }

    // When the then-branch ends in return or break the tail is already null, so no edge reaches
    // the end of the if statement.
    jump(ifOutInstruction);

    // The false path starts from the condition host, which becomes the fork between the two
    // branches.
    lastInstruction = ifConditionHost;

    addInstruction(falseIfConditionInstruction);

    //elseif conditions
    ElseIf[] elseIfBranches = ifStatement.getElseIfBranches();

    // Each elseif hangs off the previous false condition instruction and repeats the same host,
    // true and false pattern.
    for (ElseIf elseIfBranch : elseIfBranches) {
      PhpPsiElement elseIfCondition = elseIfBranch.getCondition();

      PhpHostInstructionImpl elseIfConditionHost = createHostInstruction();

      PhpConditionInstructionImpl trueElseIfConditionInstruction = createTrueConditionInstruction(elseIfCondition);
      PhpConditionInstructionImpl falseElseIfConditionInstruction = createFalseConditionInstruction(elseIfCondition);

      pushConditionTargets(trueElseIfConditionInstruction, falseElseIfConditionInstruction);

      if (elseIfCondition != null) {
        elseIfCondition.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
      }

      popConditionTargets();

      addInstruction(elseIfConditionHost);

      addInstruction(trueElseIfConditionInstruction);

      Statement elseIfThenStatement = elseIfBranch.getStatement();
      if (elseIfThenStatement != null) {
        elseIfThenStatement.accept(this);
      }

      jump(ifOutInstruction);

      lastInstruction = elseIfConditionHost;

      addInstruction(falseElseIfConditionInstruction);
    }

    //else
    Else elseBranch = ifStatement.getElseBranch();
    // The else body follows the last false condition. Without an else, that false condition falls
    // straight through to ifOutInstruction.
    if (elseBranch != null) {
      PhpPsiElement elseStatement = elseBranch.getStatement();
      if (elseStatement != null) {
        elseStatement.accept(this);
      }
    }

    addInstruction(ifOutInstruction);
  }


  @Override
  public void visitPhpFor(For forStatement) {
    addStatementInstruction(forStatement);

    PhpMarkerInstruction loopBeginInstruction = new PhpMarkerInstruction();
    PhpMarkerInstruction loopEndInstruction = new PhpMarkerInstruction();
    PhpMarkerInstruction continueTargetInstruction = new PhpMarkerInstruction();
    PhpMarkerInstruction forOutInstruction = new PhpMarkerInstruction();

    // A break exits past the loop. A continue lands before the repeated expressions, so `continue`
    // in `for (...; ...; $i++)` still runs $i++.
    pushBreakContinueTargets(forStatement, forOutInstruction, continueTargetInstruction);

    PhpPsiElement[] initialExpressions = forStatement.getInitialExpressions();
    for (PhpPsiElement initialExpression : initialExpressions) {
      initialExpression.accept(this);
      resetCurrentValueAfterStatement();
    }

    // Back-edge target: each iteration returns here, before the conditions run again.
    addInstruction(loopBeginInstruction);

    PhpPsiElement[] conditionalExpressions = forStatement.getConditionalExpressions();

    PhpHostInstructionImpl conditionHost = createHostInstruction();

    PhpConditionInstructionImpl trueConditionInstruction;
    PhpConditionInstructionImpl falseConditionInstruction;
    // Only the last condition expression becomes the subject of the condition instructions,
    // matching PHP, where the last comma-separated value decides the loop. `for (;;)` gets
    // condition instructions with no subject.
    if (conditionalExpressions.length > 0) {
      PhpPsiElement condition = conditionalExpressions[conditionalExpressions.length - 1];
      trueConditionInstruction = createTrueConditionInstruction(condition);
      falseConditionInstruction = createFalseConditionInstruction(condition);
    }
    else {
      trueConditionInstruction = createTrueConditionInstruction(null);
      falseConditionInstruction = createFalseConditionInstruction(null);
    }

    pushConditionTargets(trueConditionInstruction, falseConditionInstruction);

    // Every condition expression is still read, in order, with the targets pushed.
    for (PhpPsiElement conditionalExpression : conditionalExpressions) {
      conditionalExpression.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    popConditionTargets();

    addInstruction(conditionHost);

    addInstruction(trueConditionInstruction);

    Statement loopBody = forStatement.getStatement();
    if (loopBody != null) {
      loopBody.accept(this);
    }

    addInstruction(continueTargetInstruction);

    PhpPsiElement[] repeatedExpressions = forStatement.getRepeatedExpressions();

    for (PhpPsiElement repeatedExpression : repeatedExpressions) {
      repeatedExpression.accept(this);
      resetCurrentValueAfterStatement();
    }

    addInstruction(loopEndInstruction);

    // The back edge from the end of the body and repeated expressions to the loop head.
    jump(loopBeginInstruction);

    // Leaving the loop goes from the condition host through the false condition to the exit
    // marker.
    lastInstruction = conditionHost;

    addInstruction(falseConditionInstruction);

    addInstruction(forOutInstruction);

    popBreakContinueTargets();
  }


  @Override
  public void visitPhpWhile(While whileStatement) {
    addStatementInstruction(whileStatement);

    PhpMarkerInstruction loopBeginInstruction = new PhpMarkerInstruction();
    PhpMarkerInstruction loopEndInstruction = new PhpMarkerInstruction();
    PhpMarkerInstruction whileOutInstruction = new PhpMarkerInstruction();

    // A continue in a while loop re-evaluates the condition from loopBeginInstruction.
    pushBreakContinueTargets(whileStatement, whileOutInstruction, loopBeginInstruction);

    addInstruction(loopBeginInstruction);

    PhpPsiElement condition = whileStatement.getCondition();

    PhpHostInstructionImpl conditionHost = createHostInstruction();

    PhpConditionInstructionImpl trueConditionInstruction = createTrueConditionInstruction(condition);
    PhpConditionInstructionImpl falseConditionInstruction = createFalseConditionInstruction(condition);

    pushConditionTargets(trueConditionInstruction, falseConditionInstruction);

    if (condition != null) {
      condition.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    popConditionTargets();

    addInstruction(conditionHost);

    addInstruction(trueConditionInstruction);

    Statement whileBody = whileStatement.getStatement();
    if (whileBody != null) {
      whileBody.accept(this);
    }

    addInstruction(loopEndInstruction);

    // Back edge to the condition; the false exit then leaves from the same host.
    jump(loopBeginInstruction);

    lastInstruction = conditionHost;

    addInstruction(falseConditionInstruction);

    addInstruction(whileOutInstruction);

    popBreakContinueTargets();
  }


  /**
   * The body comes before the condition, and the true condition jumps back to the top. A continue
   * targets the marker before the condition, so the condition is still checked.
   */
  @Override
  public void visitPhpDoWhile(DoWhile doWhileStatement) {
    addStatementInstruction(doWhileStatement);

    PhpMarkerInstruction loopBeginInstruction = new PhpMarkerInstruction();
    PhpMarkerInstruction doWhileOutInstruction = new PhpMarkerInstruction();
    PhpMarkerInstruction continueTargetInstruction = new PhpMarkerInstruction();

    pushBreakContinueTargets(doWhileStatement, doWhileOutInstruction, continueTargetInstruction);

    addInstruction(loopBeginInstruction);

    Statement doWhileBody = doWhileStatement.getStatement();
    if (doWhileBody != null) {
      doWhileBody.accept(this);
    }

    addInstruction(continueTargetInstruction);

    PhpPsiElement condition = doWhileStatement.getCondition();

    PhpHostInstructionImpl conditionHost = createHostInstruction();

    PhpConditionInstructionImpl trueConditionInstruction = createTrueConditionInstruction(condition);
    PhpConditionInstructionImpl falseConditionInstruction = createFalseConditionInstruction(condition);

    pushConditionTargets(trueConditionInstruction, falseConditionInstruction);

    if (condition != null) {
      condition.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    popConditionTargets();

    addInstruction(conditionHost);

    addInstruction(trueConditionInstruction);

    // The true result loops back to the body's start, so in the graph the body always runs at
    // least once.
    jump(loopBeginInstruction);

    // The false result leaves the loop from the same host.
    lastInstruction = conditionHost;

    addInstruction(falseConditionInstruction);

    addInstruction(doWhileOutInstruction);

    popBreakContinueTargets();
  }


  @Override
  public void visitPhpForeach(ForeachStatement foreachStatement) {
    addStatementInstruction(foreachStatement);

    PhpMarkerInstruction loopBeginInstruction = new PhpMarkerInstruction();
    PhpMarkerInstruction loopEndInstruction = new PhpMarkerInstruction();
    PhpMarkerInstruction foreachOutInstruction = new PhpMarkerInstruction();

    pushBreakContinueTargets(foreachStatement, foreachOutInstruction, loopBeginInstruction);

    // The iterated expression is read once, before the loop head, so it isn't re-evaluated on each
    // iteration.
    PsiElement array = PhpWorkaroundUtil.getForeachArray(foreachStatement);
    if (array != null) {
      array.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    // A continue lands at this loop head.
    addInstruction(loopBeginInstruction);

    PhpHostInstructionImpl foreachHost = createHostInstruction();

    // The head host forks: one edge leaves the loop when there is no element left, the other moves
    // on to assign the key and value.
    addInstruction(foreachHost);

    jump(foreachOutInstruction);

    lastInstruction = foreachHost;

    // Every direct reference child except the iterated expression is written. `foreach ($arr as $k
    // => &$v)` writes $k as WRITE and $v as WRITE_REF.
    List<PhpReference> keys = PhpPsiUtil.getChildren(foreachStatement, PhpReference.INSTANCEOF);

    for (PhpReference key : keys) {
      // Compared by identity, because the iterated expression can itself be a reference child of
      // the statement.
      if (key == array) continue;
      key.accept(this);
      resetCurrentValue(getForeachKeyValueAccessTypeByPrevSibling(key));
    }

    // A doc comment after the last value, such as a @var tag for $v, is declared before the body
    // runs.
    if (!keys.isEmpty()) {
      processFollowingDocComment(keys.get(keys.size() - 1));
    }

    Statement loopBodyStatement = foreachStatement.getStatement();
    if (loopBodyStatement != null) {
      loopBodyStatement.accept(this);
    }

    addInstruction(loopEndInstruction);

    // End-of-body host: it loops back to the head and also falls through to the exit marker.
    PhpHostInstructionImpl foreachHostEnd = createHostInstruction();

    addInstruction(foreachHostEnd);

    jump(loopBeginInstruction);

    lastInstruction = foreachHostEnd;

    addInstruction(foreachOutInstruction);

    popBreakContinueTargets();
  }

  private static PhpAccessInstruction.Access getForeachKeyValueAccessTypeByPrevSibling(@NotNull PhpReference key) {
    if (PhpCodeInsightUtil.isForeachKeyOrValueAssignedByReference(key)) {
      return PhpAccessInstruction.Access.WRITE_REF_ACCESS;
    }

    return PhpAccessInstruction.Access.WRITE_ACCESS;
  }

  @Override
  public void visitPhpSwitch(PhpSwitch switchStatement) {
    addStatementInstruction(switchStatement);

    PhpMarkerInstruction switchOutInstruction = new PhpMarkerInstruction();
    PhpMarkerInstruction defaultStatementBegin = null;

    // A break or continue inside a switch both leave the switch.
    pushBreakContinueTargets(switchStatement, switchOutInstruction, switchOutInstruction);

    PsiElement switchArgument = switchStatement.getArgument();
    if (switchArgument != null) {
      switchArgument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    PhpCase[] allCases = switchStatement.getAllCases();
    PhpCase defaultCase = switchStatement.getDefaultCase();
    PhpMarkerInstruction[] caseStatementBegins = new PhpMarkerInstruction[allCases.length];

    // The tests run in source order. Each non-default case reads its argument, then forks at a
    // host into a case condition, which receives the marker of its body, and a false condition
    // that falls into the next test.
    for (int i = 0; i < allCases.length; i++) {
      // The default case gets a body marker but no test, so where it appears changes only where
      // its body sits.
      if (allCases[i] == defaultCase) {
        defaultStatementBegin = new PhpMarkerInstruction();
        caseStatementBegins[i] = defaultStatementBegin;
        continue;
      }

      PsiElement caseArgument = allCases[i].getArgument();

      if (caseArgument != null) {
        caseArgument.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
      }

      caseStatementBegins[i] = new PhpMarkerInstruction();

      PhpHostInstructionImpl caseHost = createHostInstruction();

      addInstruction(caseHost);

      PhpCaseConditionInstructionImpl lastCaseConditionInstruction = new PhpCaseConditionInstructionImpl(caseArgument, switchArgument, caseStatementBegins[i]);

      addInstruction(lastCaseConditionInstruction);

      // The case condition is not left as the tail; its way into the body comes from the marker
      // given to its constructor.
      lastInstruction = caseHost;

      PhpBaseCaseConditionInstructionImpl falseInstruction = new PhpBaseCaseConditionInstructionImpl(caseArgument, switchArgument, false);

      addInstruction(falseInstruction);
    }

    // When every test fails, flow goes to the default body if there is one, and otherwise out of
    // the switch.
    jump(defaultStatementBegin != null ? defaultStatementBegin : switchOutInstruction);

    // Bodies are placed back to back, so a body that has no break falls into the next case's body.
    for (int i = 0; i < allCases.length; i++) {
      addInstruction(caseStatementBegins[i]);

      processFollowingDocComment(allCases[i].getArgument());

      PsiElement caseStatement = allCases[i].getStatement();
      if (caseStatement != null) {
        caseStatement.accept(this);
      }
    }

    addInstruction(switchOutInstruction);

    popBreakContinueTargets();
  }


  /**
   * Argument read, exit marker, then the return instruction and a jump to exit. Inside try/finally
   * blocks the path first passes through each enclosing finally, innermost first.
   */
  @Override
  public void visitPhpReturn(PhpReturn returnStatement) {
    addStatementInstruction(returnStatement);

    PsiElement argument = returnStatement.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    addInstruction(new PhpExitMarkerInstruction());

    PhpReturnInstructionImpl returnInstruction = new PhpReturnInstructionImpl(argument);

    // In try { try { return $x; } finally {A} } finally {B}, the path runs A's start, A's end, B's
    // start (linked by addNextFinallyBlock), B's end, the return instruction and exit. The return
    // instruction is hung only on the outermost block's end.
    if (!myFinallyBlocks.isEmpty()) {
      PhpFinallyInstructionsBlock lastFinally = myFinallyBlocks.get(0);
      lastFinally.addSuccessor(returnInstruction);

      PhpFinallyInstructionsBlock topFinally = myFinallyBlocks.get(myFinallyBlocks.size() - 1);
      jump(topFinally.getFirstInstruction());
    }

    // After a jump into a finally block the tail is null, so the return instruction's only
    // predecessor is the outermost finally block's end.
    addInstruction(returnInstruction);

    jump(myExitInstruction);
  }

  @Override
  public void visitPhpBreak(PhpBreak breakStatement) {
    addStatementInstruction(breakStatement);
    PsiElement argument = breakStatement.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    // Null when the level exceeds the nesting. The instruction then has no target statement, and
    // because no jump follows, the path continues into the next instruction.
    BreakContinueTarget breakContinueTarget = getBreakContinueTarget(argument);

    PhpBreakContinueInstructionImpl breakContinueInstruction = createBreakContinueInstruction(breakContinueTarget);
    addInstruction(breakContinueInstruction);

    if (breakContinueTarget != null) {
      processBreakContinueWithFinally(breakContinueTarget, breakContinueTarget.getBreakTarget());
    }
  }


  @Override
  public void visitPhpContinue(PhpContinue continueStatement) {
    addStatementInstruction(continueStatement);
    PsiElement argument = continueStatement.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    BreakContinueTarget breakContinueTarget = getBreakContinueTarget(argument);

    PhpBreakContinueInstructionImpl breakContinueInstruction = createBreakContinueInstruction(breakContinueTarget);
    addInstruction(breakContinueInstruction);

    if (breakContinueTarget != null) {
      processBreakContinueWithFinally(breakContinueTarget, breakContinueTarget.getContinueTarget());
    }
  }

  /**
   * Only the innermost finally block is considered. Its try starts after the loop only when the
   * try sits inside the loop: with a loop at offset 100 and a try at 140, flow passes through the
   * finally block and then to the target; with a try at 50 around the loop, it jumps directly.
   */
  private void processBreakContinueWithFinally(@NotNull BreakContinueTarget breakContinueTarget, @NotNull PhpInstructionImpl nextInstruction) {
    PhpFinallyInstructionsBlock topFinallyBlock = getTopFinallyBlock();

    if (topFinallyBlock != null) {
      int tryStartOffset = topFinallyBlock.getTryStartOffset();

      int loopStartOffset = breakContinueTarget.getStatement().getTextRange().getStartOffset();

      if (tryStartOffset > loopStartOffset) {
        topFinallyBlock.addSuccessor(nextInstruction);
        jump(topFinallyBlock.getFirstInstruction());

        return;
      }
    }

    jump(nextInstruction);
  }

  /**
   * A label that was already seen gives a direct backward edge. Otherwise a marker is parked under
   * the label name and the path is cut, until visitPhpGotoLabel links it.
   */
  @Override
  public void visitPhpGoto(PhpGoto gotoStatement) {
    String label = gotoStatement.getName();

    addStatementInstruction(gotoStatement);

    Map<String, PhpGotoLabelDefinitionInstructionImpl> labelToDefinitionInstruction = getLabelToDefinitionInstructionMap();

    PhpGotoLabelDefinitionInstructionImpl labelInstruction = labelToDefinitionInstruction.get(label);
    if (labelInstruction == null) {
      PhpMarkerInstruction marker = new PhpMarkerInstruction();

      MultiMap<String, PhpMarkerInstruction> labelToGotoInstruction = getLabelToGotoInstructionMap();

      labelToGotoInstruction.putValue(label, marker);

      addInstruction(marker);

      interruptFlow();
    }
    else {
      jump(labelInstruction);
    }
  }

  /**
   * A later label with the same name replaces the map entry. Pending goto markers stay in the
   * multimap, so a second label with the same name gets linked to the same markers again.
   */
  @Override
  public void visitPhpGotoLabel(PhpGotoLabel gotoLabel) {
    String label = gotoLabel.getName();

    PhpGotoLabelDefinitionInstructionImpl labelInstruction = new PhpGotoLabelDefinitionInstructionImpl(label);

    Map<String, PhpGotoLabelDefinitionInstructionImpl> labelToDefinitionInstruction = getLabelToDefinitionInstructionMap();

    labelToDefinitionInstruction.put(label, labelInstruction);

    // The definition instruction is also linked after the current tail, so code above the label
    // falls into it.
    addInstruction(labelInstruction);

    MultiMap<String, PhpMarkerInstruction> labelToGotoInstruction = getLabelToGotoInstructionMap();
    Collection<PhpMarkerInstruction> gotoInstructions = labelToGotoInstruction.get(label);

    for (PhpMarkerInstruction instruction : gotoInstructions) {
      instruction.join(labelInstruction);
    }
  }


  @Override
  public void visitPhpUnset(PhpUnset unsetStatement) {
    addStatementInstruction(unsetStatement);
    PhpPsiElement[] arguments = unsetStatement.getArguments();

    for (PhpPsiElement argument : arguments) {
      if (argument != null) {
        argument.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.UNSET_ACCESS);
      }
    }
  }


  /**
   * Each global variable is recorded as a by-reference write, because global binds the local name
   * to the global variable.
   */
  @Override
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
   * Only the declared variable is written; its initializer isn't visited.
   */
  @Override
  public void visitPhpStaticStatement(PhpStaticStatement staticStatement) {
    addStatementInstruction(staticStatement);
    for (AssignmentExpression declaration : staticStatement.getDeclarations()) {
      PhpPsiElement variable = declaration.getVariable();
      if (variable != null) {
        variable.accept(this);
        resetCurrentValue(PhpAccessInstruction.Access.WRITE_ACCESS);
      }
    }
  }


  @Override
  public void visitPhpEchoStatement(PhpEchoStatement echoStatement) {
    addStatementInstruction(echoStatement);
    // Arguments are not null-checked here, unlike in the other statement visitors.
    for (PhpPsiElement argument : echoStatement.getArguments()) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }
  }


  @Override
  public void visitPhpThrow(PhpThrow throwStatement) {
    addStatementInstruction(throwStatement);
    PsiElement argument = throwStatement.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    addInstruction(new PhpExitMarkerInstruction());

    // The catch hosts are copied now, so removing entries from the list when a try ends doesn't
    // change this instruction's list.
    PhpLinearInstructionImpl throwInstruction = new PhpThrowInstructionImpl(throwStatement, argument, new ArrayList<>(myCatchMatchingList));

    if (!myFinallyBlocks.isEmpty()) {
      PhpFinallyInstructionsBlock topFinally = myFinallyBlocks.get(myFinallyBlocks.size() - 1);

      // A throw passes through the innermost finally only if it sits somewhere inside a catch, or
      // if that finally's try (or any outer one, via setHaveCatchClauses) has no catch clauses.
      // Otherwise it goes straight to the throw instruction.
      if (PhpPsiUtil.getParentByCondition(throwStatement, Catch.INSTANCEOF) != null || !topFinally.haveCatchClauses()) {
        jump(topFinally.getFirstInstruction());

        PhpFinallyInstructionsBlock lastFinally = myFinallyBlocks.get(0);
        lastFinally.addSuccessor(throwInstruction);
      }
    }

    // After a jump into a finally block the tail is null, so the throw instruction's only
    // predecessor is the outermost finally block's end.
    addInstruction(throwInstruction);

    jump(myExitInstruction);
  }


  @Override
  public void visitPhpTry(Try tryStatement) {
    Catch[] catches = tryStatement.getCatchClauses();
    Finally finallyBlock = tryStatement.getFinallyBlock();

    // Used by processBreakContinueWithFinally to tell whether this try lies inside a loop.
    int startOffset = tryStatement.getTextRange().getStartOffset();

    PhpFinallyInstructionsBlock finallyInstructions = PhpFinallyInstructionsBlock.createFinallyInstructionsBlock(finallyBlock, catches.length > 0, startOffset);

    // Pushed before the body, so return, throw, break and continue inside both the try body and
    // the catches route through this finally block.
    addNextFinallyBlock(finallyInstructions);

    // The try body and every catch end here: at the finally block's start, or at a fresh marker
    // when there is no finally.
    PhpMarkerInstruction tryInstructionOut = finallyInstructions == null ? new PhpMarkerInstruction() : finallyInstructions.getFirstInstruction();

    final PhpHostInstructionImpl[] catchConditionHosts = new PhpHostInstructionImpl[catches.length];

    // One host per catch is pushed before the body is visited, so calls and throws in the body
    // record these hosts.
    for (int i = 0; i < catches.length; i++) {
      catchConditionHosts[i] = createHostInstruction();
      myCatchMatchingList.add(catchConditionHosts[i]);
    }

    PhpTryInstructionImpl tryInstruction = new PhpTryInstructionImpl(tryStatement);

    addInstruction(tryInstruction);

    Statement tryBody = tryStatement.getStatement();
    if (tryBody != null) {
      tryBody.accept(this);
    }

    // The whole host list becomes the try instruction's catch targets only while the first listed
    // host has no predecessors yet.
    if (!myCatchMatchingList.isEmpty() && myCatchMatchingList.get(0).getPredecessors().isEmpty()) {
      tryInstruction.addCatchTargets(myCatchMatchingList);
    }

    jump(tryInstructionOut);

    // This try's hosts are the last ones on the list and are removed before the catches are
    // visited, so calls inside a catch record only the outer hosts.
    for (int i = 0; i < catches.length; i++) {
      myCatchMatchingList.remove(myCatchMatchingList.size() - 1);
    }

    for (int i = 0; i < catches.length; i++) {
      PhpHostInstructionImpl conditionHost = catchConditionHosts[i];

      Catch aCatch = catches[i];

      Variable exceptionVariable = aCatch.getException();
      Collection<ClassReference> exceptionTypes = aCatch.getExceptionTypes();

      PhpCatchConditionInstructionImpl trueCatchConditionInstruction = createTrueCatchConditionInstruction(exceptionTypes, exceptionVariable);
      PhpCatchConditionInstructionImpl falseCatchConditionInstruction = createFalseCatchConditionInstruction(exceptionTypes, exceptionVariable);

      // The first host has no incoming edge here, because the tail is null after the jump above.
      // Each later host follows the previous catch's false condition, so the catches are tested in
      // order.
      addInstruction(conditionHost);

      addInstruction(trueCatchConditionInstruction);

      catches[i].accept(this);

      jump(tryInstructionOut);

      lastInstruction = conditionHost;

      addInstruction(falseCatchConditionInstruction);
    }

    // Without a finally block, an exception that matches no catch leaves through the last false
    // condition to exit, while normal flow resumes at the out marker.
    if (finallyInstructions == null) {
      if (catches.length > 0) {
        jump(myExitInstruction);
      }
      addInstruction(tryInstructionOut);
    }
    else {
      // Popped before the finally body is visited, so a return inside the finally body doesn't
      // route back into the same block.
      removeTopFinallyBlock();

      // The last false catch condition, when there is one, leads into the finally block, so an
      // unmatched exception still runs it.
      addInstruction(tryInstructionOut);

      assert finallyBlock != null;
      finallyBlock.accept(this);
      addInstruction(finallyInstructions.getLastInstruction());

      Collection<PhpInstruction> finallyBlockPredecessors = tryInstructionOut.getPredecessors();
      // If every way into the finally block came from a return or throw, code after the try is
      // unreachable, so the tail is dropped after the finally block's end.
      if (!finallyBlockPredecessors.isEmpty() && exitPointWasReached(finallyBlockPredecessors)) {
          interruptFlow();
      }
    }
  }

  /**
   * Goes through the predecessors in iteration order. A catch condition settles the answer at once
   * (true when it is the false condition), any other non-marker gives false, and a set holding
   * only exit markers gives true. A try body ending in return, with no catches, therefore gives
   * true.
   */
  private static boolean exitPointWasReached(@NotNull Collection<PhpInstruction> instructions) {
    for (PhpInstruction instruction: instructions) {
      if (instruction instanceof PhpCatchConditionInstruction) {
        return !((PhpCatchConditionInstruction)instruction).getResult();
      } else if (!(instruction instanceof PhpExitMarkerInstruction)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Null blocks are ignored. A new inner block's end links to the outer block's start, and the
   * inner block inherits the outer block's catch flag, which affects how throws are routed.
   */
  private void addNextFinallyBlock(@Nullable PhpFinallyInstructionsBlock finallyBlock) {
    if (finallyBlock != null) {
      if (!myFinallyBlocks.isEmpty()) {

        PhpFinallyInstructionsBlock previousFinally = myFinallyBlocks.get(myFinallyBlocks.size() - 1);

        finallyBlock.addSuccessor(previousFinally.getFirstInstruction());
        if (previousFinally.haveCatchClauses()) {
          finallyBlock.setHaveCatchClauses(true);
        }
      }

      myFinallyBlocks.add(finallyBlock);
    }
  }


  @Nullable
  private PhpFinallyInstructionsBlock getTopFinallyBlock() {
    if (!myFinallyBlocks.isEmpty()) {
      return myFinallyBlocks.get(myFinallyBlocks.size() - 1);
    }
    return null;
  }

  private void removeTopFinallyBlock() {
    if (!myFinallyBlocks.isEmpty()) {
      myFinallyBlocks.remove(myFinallyBlocks.size() - 1);
    }
  }

  /**
   * Entry marker and end instruction of one finally region, plus its try's start offset and
   * whether any catch clause applies.
   */
  private static class PhpFinallyInstructionsBlock {
    @NotNull private final PhpMarkerInstruction myFirstInstruction;
    @NotNull private final PhpFinallyEndInstructionImpl myLastInstruction;
    /**
     * Set at creation from the try's own catches and possibly raised by addNextFinallyBlock when
     * an outer try has catches.
     */
    private boolean myHaveCatchClauses;
    private final int myTryStartOffset;

    @Nullable
    public static PhpFinallyInstructionsBlock createFinallyInstructionsBlock(@Nullable Finally finallyBlock, boolean haveCatchClauses,
                                                                            int startOffset) {
      return finallyBlock == null ? null : new PhpFinallyInstructionsBlock(new PhpMarkerInstruction(), new PhpFinallyEndInstructionImpl(),
                                                                           haveCatchClauses, startOffset);
    }

    private PhpFinallyInstructionsBlock(@NotNull PhpMarkerInstruction firstInstruction, @NotNull PhpFinallyEndInstructionImpl lastInstruction,
                                        boolean haveCatchClauses, int startOffset) {
      myFirstInstruction = firstInstruction;
      myLastInstruction = lastInstruction;
      myHaveCatchClauses = haveCatchClauses;
      myTryStartOffset = startOffset;
    }

    private PhpMarkerInstruction getFirstInstruction() {
      return myFirstInstruction;
    }

    private PhpFinallyEndInstructionImpl getLastInstruction() {
      return myLastInstruction;
    }

    private boolean haveCatchClauses() {
      return myHaveCatchClauses;
    }

    private void setHaveCatchClauses(boolean haveCatchClauses) {
      myHaveCatchClauses = haveCatchClauses;
    }

    private int getTryStartOffset() {
      return myTryStartOffset;
    }

    /**
     * Successors accumulate: the outer finally's start, return and throw instructions, and
     * break/continue targets can all hang off the same end.
     */
    private void addSuccessor(@NotNull PhpInstructionImpl instruction) {
      myLastInstruction.join(instruction);
    }

  }

  /**
   * The caught exception variable is written before the catch body runs.
   */
  @Override
  public void visitPhpCatch(Catch phpCatch) {
    Variable exceptionVariable = phpCatch.getException();

    if (exceptionVariable != null) {
      exceptionVariable.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.WRITE_ACCESS);
    }


    Statement statement = phpCatch.getStatement();
    if (statement != null) {
      statement.accept(this);
    }
  }


  /**
   * Any pending value from an earlier visit is flushed as a read first; then this variable becomes
   * pending with its access still open.
   */
  @Override
  public void visitPhpVariable(Variable variable) {
    super.visitPhpVariable(variable);
    resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    setCurrentValue(variable, false);
  }


  /**
   * Only tags for which PhpDocUtil.isDocVarType holds, and that have a non-empty variable name,
   * produce a declaration.
   */
  @Override
  public void visitPhpDocVariable(PhpDocVariable phpDocVariable) {
    super.visitPhpDocVariable(phpDocVariable);

    PhpDocTag tag = PhpPsiUtil.getParentByCondition(phpDocVariable, PhpDocTag.INSTANCEOF);

    if (tag != null && PhpDocUtil.isDocVarType(tag.getName())) {
      CharSequence variableName = phpDocVariable.getNameCS();

      if (!StringUtil.isEmpty(variableName)) {
        addInstruction(new PhpVariableDocDeclarationInstructionImpl(variableName, phpDocVariable));
      }
    }
  }


  /**
   * Left pending like a variable; the reset skips built-in constants and empty names.
   */
  @Override
  public void visitPhpConstantReference(ConstantReference reference) {
    super.visitPhpConstantReference(reference);
    setCurrentValue(reference, false);
  }


  @Override
  public void visitPhpFunctionCall(FunctionReference reference) {
    PhpPsiElement firstPsiChild = reference.getFirstPsiChild();


    // A callee held in a variable or array element, such as `$f()` or `$arr['k']()`, is read.
    // Parenthesized and nested-call callees are visited without a reset, because their own visits
    // emit their accesses.
    if (firstPsiChild instanceof Variable || firstPsiChild instanceof ArrayAccessExpression) {
      firstPsiChild.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    if (firstPsiChild instanceof ParenthesizedExpression || firstPsiChild instanceof FunctionReference) {
      firstPsiChild.accept(this);
    }


    ParameterList parameterList = reference.getParameterList();
    if (parameterList != null) {
      parameterList.accept(this);
    }

    String functionName = reference.getName();

    if (functionName != null) {
      // `compact('a', 'b')` becomes light reads of a and b; arguments with no string value from
      // PhpCodeInsightUtil.toString are ignored.
      if (PhpLangUtil.equalsFunctionNames(COMPACT_FUNCTION, functionName)) {
        if (parameterList != null) {
          for (PsiElement parameter : parameterList.getParameters()) {
            if (parameter instanceof PhpPsiElement) {
              CharSequence varName = PhpCodeInsightUtil.toString(parameter);
              if (!StringUtil.isEmpty(varName)) {
                PhpAccessInstruction.Access access = PhpAccessInstruction.Access.LIGHT_READ_ACCESS;
                addInstruction(new PhpAccessVariableInstructionImpl((PhpPsiElement)parameter, varName, access));
              }
            }
          }
        }

      }
      else if (PhpLangUtil.equalsFunctionNames(ASSERT_FUNCTION, functionName) && parameterList != null) {
        PsiElement[] params = parameterList.getParameters();

        // The false branch on the first argument ends the script path, so code after `assert($x
        // instanceof Foo)` follows only the true condition instruction.
        if (params.length > 0) {
          PhpHostInstructionImpl ifConditionHost = createHostInstruction();

          addInstruction(ifConditionHost);

          addInstruction(createFalseConditionInstruction(params[0]));

          interrupt();

          lastInstruction = ifConditionHost;

          addInstruction(createTrueConditionInstruction(params[0]));
        }
      }
    }

    processCall(reference);
  }


  /**
   * The call instruction gets a snapshot of the enclosing catch hosts.
   */
  private void processCall(@NotNull FunctionReference reference) {
    addInstruction(new PhpCallInstructionImpl(reference, getCatchMatchingListCopy()));
  }


  /**
   * Order: class reference read, then the arguments, then the constructor call instruction with
   * the catch hosts.
   */
  @Override
  public void visitPhpNewExpression(NewExpression expression) {
    ClassReference classReference = expression.getClassReference();
    if (classReference != null) {
      classReference.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    ParameterList parameterList = expression.getParameterList();
    if (parameterList != null) {
      parameterList.accept(this);
    }

    addInstruction(new PhpConstructorCallInstructionImpl(expression, getCatchMatchingListCopy()));

  }

  /**
   * More than one host is copied into a new list; zero or one becomes createMaybeSingletonList of
   * the first item, which is empty when no try encloses the call.
   */
  @NotNull
  private List<PhpHostInstruction> getCatchMatchingListCopy() {
    List list =
      myCatchMatchingList.size() > 1 ? ContainerUtil.newArrayList(myCatchMatchingList) : ContainerUtil.createMaybeSingletonList(
        ContainerUtil.getFirstItem(myCatchMatchingList));
    return list;
  }


  /**
   * The value is read before the target is written, so `$a = $a + 1` records the read of $a first.
   * By-reference assignment turns these into READ_REF and WRITE_REF.
   */
  @Override
  public void visitPhpAssignmentExpression(AssignmentExpression expr) {
    boolean assignByReference = PhpWorkaroundUtil.isAssignByReference(expr);

    PhpPsiElement value = expr.getValue();
    if (value != null) {
      value.accept(this);
      resetCurrentValue(assignByReference ? PhpAccessInstruction.Access.READ_REF_ACCESS : PhpAccessInstruction.Access.READ_ACCESS);
    }

    PhpPsiElement variable = expr.getVariable();
    if (variable != null) {
      variable.accept(this);
      resetCurrentValue(assignByReference ? PhpAccessInstruction.Access.WRITE_REF_ACCESS : PhpAccessInstruction.Access.WRITE_ACCESS);
    }

    // The target stays pending as an expression result: `$x = f();` adds nothing more, while `if
    // ($x = f())` adds a read of $x after the write.
    setCurrentValue(variable, true);
  }


  /**
   * For `$a += 1`, the value is read, then the target is visited twice, giving a read and then a
   * write of $a.
   */
  @Override
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    PsiElement value = expression.getValue();
    if (value != null) {
      value.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    PsiElement variable = expression.getVariable();
    if (variable != null) {
      variable.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);

      variable.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.WRITE_ACCESS);
    }
  }


  @Override
  public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
    PsiElement value = multiassignmentExpression.getValue();
    if (value != null) {
      value.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
    }

    List<PhpPsiElement> variables = multiassignmentExpression.getVariables();

    for (PhpPsiElement variable : variables) {
      // With myParentAccess set to WRITE, field receivers inside the target fall back to READ, and
      // array values visited through the weak reset get WRITE.
      myParentAccess = PhpAccessInstruction.Access.WRITE_ACCESS;
      variable.accept(this);
      resetCurrentValue(PhpAccessInstruction.Access.WRITE_ACCESS);
      myParentAccess = null;
    }
  }


  @Override
  public void visitPhpParameterList(ParameterList list) {
    PsiElement[] parameters = list.getParameters();

    for (PsiElement parameter : parameters) {
      parameter.accept(this);

      // Variable arguments get an access built from the variable itself; any other argument is
      // read.
      if (parameter instanceof Variable) {
        resetCurrentValue(new PhpAccessInstruction.ReadOrReadRefAccess((Variable)parameter));
      }
      else {
        resetCurrentValue(PhpAccessInstruction.Access.READ_ACCESS);
      }
    }
  }

  /**
   * Marks the end of the script on this path and jumps to exit, leaving the tail null.
   */
  private void interrupt() {
    addInstruction(createInterruptScriptInstruction());

    jump(myExitInstruction);
  }


  /**
   * Placed before return and throw so that exitPointWasReached can tell, among a finally block's
   * predecessors, which paths came from leaving the function; build() removes it like any marker.
   */
  private static class PhpExitMarkerInstruction extends PhpMarkerInstruction {
  }


  /**
   * Placeholder jump target that never reaches the final instruction list; build() reroutes its
   * edges and disposes it.
   */
  private static class PhpMarkerInstruction extends PhpLinearInstructionImpl {
    @Nullable
    public final PhpInstructionImpl getSuccessor() {
      return mySuccessor;
    }


    public void dispose() {
      mySuccessor = null;
      getPredecessors().clear();
    }
  }

  private static PhpHostInstructionImpl createHostInstruction() {
    return new PhpHostInstructionImpl();
  }


  /**
   * The result flag must be true for pushConditionTargets' first argument and false for its
   * second, as its asserts check.
   */
  private static PhpConditionInstructionImpl createTrueConditionInstruction(@Nullable PsiElement condition) {
    return new PhpConditionInstructionImpl(condition, true);
  }


  private static PhpConditionInstructionImpl createFalseConditionInstruction(@Nullable PsiElement condition) {
    return new PhpConditionInstructionImpl(condition, false);
  }

  private static PhpCatchConditionInstructionImpl createTrueCatchConditionInstruction(@NotNull Collection<ClassReference> exceptionTypes,
                                                                                      @Nullable Variable exception) {
    return new PhpCatchConditionInstructionImpl(exceptionTypes, exception, true);
  }


  private static PhpCatchConditionInstructionImpl createFalseCatchConditionInstruction(@NotNull Collection<ClassReference> exceptionTypes,
                                                                                       @Nullable Variable exception) {
    return new PhpCatchConditionInstructionImpl(exceptionTypes, exception, false);
  }


  /**
   * With no resolvable target the instruction carries a null statement.
   */
  private static PhpBreakContinueInstructionImpl createBreakContinueInstruction(@Nullable BreakContinueTarget breakContinueTarget) {
    return new PhpBreakContinueInstructionImpl(breakContinueTarget != null ? breakContinueTarget.getStatement() : null);
  }


  private static PhpInterruptScriptInstructionImpl createInterruptScriptInstruction() {
    return new PhpInterruptScriptInstructionImpl();
  }


  private static PhpClassDeclarationInstructionImpl createClassDeclarationInstruction(@NotNull PhpClass phpClass) {
    return new PhpClassDeclarationInstructionImpl(phpClass);
  }


  private static PhpFunctionDeclarationInstructionImpl createFunctionDeclarationInstruction(Function function) {
    return new PhpFunctionDeclarationInstructionImpl(function);
  }
}
