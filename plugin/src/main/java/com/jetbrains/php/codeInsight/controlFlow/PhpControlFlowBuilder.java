/*
 * Builds a control-flow graph for one PHP scope holder by walking its PSI children as a recursive
 * visitor and turning statements, expressions and variable uses into instructions. build() adds
 * the entry instruction, visits the children, adds the exit instruction, then splices out the
 * placeholder marker instructions and numbers what is left. Each visit method appends through
 * addInstruction, which joins the previous instruction to the new one. A null lastInstruction
 * marks an unreachable point, and a branch is made by setting lastInstruction back to a host
 * instruction. A visited value stays pending in myCurrentValue until its consumer calls
 * resetCurrentValue with the access kind, and lists and stacks of loop targets, condition targets,
 * catch hosts and finally blocks carry the context of the enclosing statements.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.containers.Stack;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction.Access;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction.Access.DefaultAccess;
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
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpEntryPointInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpExitPointInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpFinallyEndInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpFinallyHostInstruction;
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
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpYieldInstructionImpl;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpNoReturnProvider;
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
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExit;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpYield;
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
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.MultiassignmentExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpMatchExpressionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction.Access.READ_ACCESS;
import static com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction.Access.READ_REF_ACCESS;
import static com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction.Access.READ_WRITE_ACCESS;
import static com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction.Access.UNSET_ACCESS;
import static com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction.Access.WRITE_ACCESS;
import static com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction.Access.WRITE_REF_ACCESS;

public class PhpControlFlowBuilder extends PhpRecursiveElementVisitor {
  /**
   * The parameter names of the functions and closures around the element, stopping before the
   * scope holder: names that are bound there rather than taken from the scope holder.
   */
  public static @NotNull java.util.Set<String> getParentClosuresParameterNames(@NotNull PsiElement element, @Nullable PhpScopeHolder scopeHolder) {
    java.util.Set<String> names = new java.util.HashSet<>();
    // Walks outward through the enclosing functions and closures and stops at the scope holder.
    // When the scope holder is null or is not an ancestor, the walk reaches the top. Example: for
    // an element inside an arrow function inside a closure inside method M, with M as the scope
    // holder, the parameters of the arrow function and of the closure are collected and M's own
    // parameters are not.
    for (Function f = PsiTreeUtil.getParentOfType(element, Function.class); f != null && f != scopeHolder;
         f = PsiTreeUtil.getParentOfType(f, Function.class)) {
      for (com.jetbrains.php.lang.psi.elements.Parameter parameter : f.getParameters()) names.add(parameter.getName());
    }
    return names;
  }

  /**
   * The variables an arrow function takes from the scope around it (it has no use list): those of its body and of the
   * arrow functions in it that are no parameter of theirs.
   */
  public static @NotNull List<Variable> getArrowFunctionOuterVariables(@NotNull Function function) {
    PhpScopeHolder outer = PhpPsiUtil.getScopeHolder(function);
    // Keeps each variable whose nearest scope holder is an arrow function (this one or one nested
    // in it) and whose name is not a parameter of any function between it and the outer scope
    // holder. Example: in fn($x) => $x + $y, $x is dropped as a parameter and $y is kept. A
    // variable inside a nested ordinary closure has that closure as its scope holder and is
    // dropped.
    return ContainerUtil.filter(PsiTreeUtil.findChildrenOfType(function, Variable.class),
                                v -> PhpPsiUtil.getScopeHolder(v) instanceof Function f && FunctionImpl.isShortArrowFunction(f) &&
                                     !getParentClosuresParameterNames(v, outer).contains(v.getName()));
  }

  /**
   * Name of the compact() function: its string arguments name variables that visitPhpFunctionCall
   * records as light reads. The check is an exact string comparison.
   */
  private static final String COMPACT_FUNCTION = "compact";
  /**
   * The element whose children build() visits; the holder itself is never visited, so a function
   * holder yields its body rather than a declaration instruction.
   */
  private final PhpScopeHolder myScopeHolder;
  /**
   * When set, processCall ends the flow after a call that PhpNoReturnProvider reports as never
   * returning.
   */
  private final boolean myCustomExitPoints;
  /**
   * Non-marker instructions in the order they are added; after markers are removed, the index of
   * each one becomes its number and its place in the final array.
   */
  private final List<PhpInstruction> instructions = new ArrayList<PhpInstruction>();
  /**
   * Placeholder instructions that exist only while building; build() reroutes their edges and
   * disposes them, so they never reach the result.
   */
  private final List<PhpMarkerInstruction> myMarkerInstructions = new SmartList<PhpMarkerInstruction>();

  /**
   * Enclosing loops and switches, innermost last; "break N" and "continue N" count back from the
   * end of this list.
   */
  private final List<BreakContinueTarget> myBreakContinueTargetList = new SmartList<BreakContinueTarget>();
  /**
   * Catch hosts of the enclosing try statements, innermost last; try, throw and call instructions
   * take a copy of this list as it stands when they are created.
   */
  private final List<PhpHostInstruction> myCatchMatchingList = new SmartList<PhpHostInstruction>();
  /**
   * Finally blocks of the enclosing try statements that have one, innermost last, so index 0 is
   * the outermost; addNextFinallyBlock chains each one's end to the entry of the block before it.
   */
  private final SmartList<PhpFinallyInstructionsBlock> myFinallyBlocks = new SmartList<PhpFinallyInstructionsBlock>();
  /**
   * Host of the finally body being visited, or null outside one; addInstruction stamps it on every
   * new instruction, and visitPhpTry saves and restores it around a nested finally.
   */
  private PhpFinallyHostInstruction myFinallyHost;
  /**
   * Condition instructions of the innermost enclosing condition, pushed and popped in pairs; a
   * short-circuit && or || jumps straight to the top entry, so an operand that already decides the
   * outcome skips to the branch of the enclosing if, loop or ternary.
   */
  private final Stack<PhpConditionInstructionImpl> myTrueTargets = new Stack<PhpConditionInstructionImpl>();
  private final Stack<PhpConditionInstructionImpl> myFalseTargets = new Stack<PhpConditionInstructionImpl>();

  /**
   * Created lazily; maps each goto label seen so far to its definition instruction, so a goto
   * written after its label can jump there at once.
   */
  private Map<String, PhpGotoLabelDefinitionInstructionImpl> myLabelToDefinitionInstruction = null;
  /**
   * Created lazily; holds the markers of gotos written before their label, joined to the label
   * when visitPhpGotoLabel reaches it.
   */
  private MultiMap<String, PhpMarkerInstruction> myLabelToGotoInstruction = null;

  /*
   * There are 2 kinds of values:
   * 1) Statement/expressions results, which are PsiElements and when reached are not yet processed by some other statement/expression.
   *    Statement/expressions results are processed when a subsequent statement/expression starts processing or next statement starts.
   *    They are reset by visitPhpStatement.
   * 2) Variables, which are immediately processed. If a variable is a result of some expression it is still not processed and can be
   *    a part of store/read. These cases are processed by the method setCurrentValue.
   */
  private PhpPsiElement myCurrentValue = null;
  // Whether myCurrentValue is a result of an expression
  private boolean myCurrentValueIsExpressionResult = false;
  /**
   * A second access added after the main one when the pending value is reset; only a postfix ++ or
   * -- sets it, to read-write.
   */
  private PhpAccessInstruction.Access myCurrentValuePostAccess = null;

  /**
   * The instruction the next one is joined from; null after a jump or interrupt, and then the next
   * instruction gets no predecessor from this point.
   */
  private PhpInstructionImpl lastInstruction = null;

  /**
   * Added first by build(), so it is always number 0.
   */
  private final PhpEntryPointInstructionImpl myEntryInstruction = new PhpEntryPointInstructionImpl();
  /**
   * Target of return, throw, exit and no-return calls; added last by build(), so it has the
   * highest number.
   */
  private final PhpExitPointInstructionImpl myExitInstruction = new PhpExitPointInstructionImpl();

  /**
   * Builds without custom exit points: only exit, return and throw end the flow.
   */
  public PhpControlFlowBuilder(@NotNull PhpScopeHolder scopeHolder) {
    this(scopeHolder, false);
  }

  /** With customExitPoints, a call that a PhpNoReturnProvider says never returns ends the flow, as exit does. */
  public PhpControlFlowBuilder(@NotNull PhpScopeHolder scopeHolder, boolean customExitPoints) {
    myScopeHolder = scopeHolder;
    myCustomExitPoints = customExitPoints;
  }

  public PhpControlFlow build() {
    // Added before anything else, so the instructions of the children hang from the entry point.
    addInstruction(myEntryInstruction);

    // Children, not the holder itself: visiting a Function holder would emit only a declaration
    // instruction through visitPhpFunction.
    myScopeHolder.acceptChildren(this);

    addInstruction(myExitInstruction);

    // Each marker is cut out: its predecessors, minus itself for a self-loop, are pointed at its
    // single successor, and that successor swaps the marker for them in its predecessor set. A
    // marker with no successor, such as the one for a goto whose label never appears, skips the
    // successor update and keeps only the predecessor rewiring.
    for (PhpMarkerInstruction curInstruction : myMarkerInstructions) {
      Collection<PhpInstruction> predInstructions = curInstruction.getPredecessors();
      predInstructions.remove(curInstruction);
      PhpInstructionImpl successor = curInstruction.getSuccessor();
      for (PhpInstruction predInstruction : predInstructions) {
        ((PhpInstructionImpl)predInstruction).replaceSuccessor(curInstruction, successor);
      }
      if (successor != null) {
        successor.getPredecessors().remove(curInstruction);
        successor.getPredecessors().addAll(predInstructions);
      }
      curInstruction.dispose();
    }
    myMarkerInstructions.clear();

    // Numbering happens after marker removal, so the numbers are the contiguous indices of the
    // array handed to PhpControlFlowImpl.
    for (int i = 0; i < instructions.size(); ++i) {
      ((PhpInstructionImpl) instructions.get(i)).myNumber = i;
    }
    return new PhpControlFlowImpl(instructions.toArray(new PhpInstruction[instructions.size()]));
  }

  /**
   * After this call the next added instruction starts with no edge from the current point, which
   * models code after a jump as unreachable from here.
   */
  private void interruptFlow() {
    lastInstruction = null;
  }

  /**
   * Markers go to their own list rather than to the instruction list, so they take part in edges
   * now and are removed in build(); every instruction records the current finally host.
   */
  private void addInstruction(@NotNull PhpInstructionImpl instruction) {
    if (lastInstruction != null) {
      lastInstruction.join(instruction);
    }
    lastInstruction = instruction;
    instruction.setContainingBlockFinallyHostInstruction(myFinallyHost);

    if (instruction instanceof PhpMarkerInstruction) {
      myMarkerInstructions.add((PhpMarkerInstruction)instruction);
    }
    else {
      instructions.add(instruction);
    }
  }

  private PhpStatementInstruction addStatementInstruction(@NotNull Statement statement) {
    PhpStatementInstructionImpl statementInstruction = new PhpStatementInstructionImpl(statement);
    addInstruction(statementInstruction);
    return statementInstruction;
  }

  /**
   * Only a reachable point gets the edge; when the flow is already interrupted, endInstruction
   * receives nothing and the flow stays interrupted.
   */
  private void jump(@NotNull PhpInstructionImpl endInstruction) {
    if (lastInstruction != null) {
      lastInstruction.join(endInstruction);
      interruptFlow();
    }
  }

  /**
   * Removes the innermost target; each loop or switch visitor calls it once, after its own push.
   */
  private void popBreakContinueTargets() {
    myBreakContinueTargetList.remove(myBreakContinueTargetList.size() - 1);
  }

  private void pushBreakContinueTargets(@NotNull Statement statement, @NotNull PhpMarkerInstruction breakTarget, @NotNull PhpMarkerInstruction continueTarget) {
    myBreakContinueTargetList.add(new BreakContinueTarget(statement, breakTarget, continueTarget));
  }

  /**
   * The asserts check that the true-result instruction was passed first, since the two stacks are
   * read by result.
   */
  private void pushConditionTargets(@NotNull PhpConditionInstructionImpl trueTarget, @NotNull PhpConditionInstructionImpl falseTarget) {
    assert trueTarget.getResult();
    assert falseTarget.getResult() == false;

    myTrueTargets.push(trueTarget);
    myFalseTargets.push(falseTarget);
  }

  private void popConditionTargets() {
    myTrueTargets.pop();
    myFalseTargets.pop();
  }

  /**
   * Turns the pending value into access instructions of the given kind and clears it. A variable
   * that is the result of an expression is only accessed when resetExpressionsResults is set: for
   * "$a = 1;" the statement end adds no read of $a, while for "$b = $a = 1" the outer assignment
   * reads $a after writing it. The post access follows the main one.
   */
  private void resetCurrentValue(@NotNull Access access, boolean resetExpressionsResults) {
    if (myCurrentValue instanceof Variable) {
      Variable variable = (Variable) myCurrentValue;
      if (variable.canReadName()) {
        CharSequence variableName = variable.getNameCS();
        if ((!myCurrentValueIsExpressionResult) || resetExpressionsResults) {
          addInstruction(
              new PhpAccessVariableInstructionImpl(variable, variableName, access));
        }
        // Example for $i++: in "$x = $i++;" this yields a read of $i and then a read-write; in
        // "$i++;" the statement end skips the read and adds only the read-write.
        if (myCurrentValuePostAccess != null) {
          addInstruction(new PhpAccessVariableInstructionImpl(variable, variableName, myCurrentValuePostAccess));
        }
      }
    } else if (myCurrentValue instanceof ConstantReference) {
        ConstantReference constantReference = (ConstantReference) myCurrentValue;
        CharSequence constantName = constantReference.getNameCS();
        // Constants with an empty name and built-in constants produce no instruction.
        if (! StringUtil.isEmpty(constantName) && !PhpLangUtil.isBuiltInConstant(constantName))
           addInstruction(new PhpAccessConstantInstructionImpl(constantReference, access, constantName));
    } else if (myCurrentValue instanceof FieldReference) {
      FieldReference fieldReference =(FieldReference) myCurrentValue;
      CharSequence fieldName = fieldReference.getNameCS();
      // Only "$var->field" and fields on a class reference accepted by PhpLangUtil.isSelfReference
      // give an instruction; any other receiver, such as a call result, gives none.
      if (!StringUtil.isEmpty(fieldName)) {
        PhpExpression reference = fieldReference.getClassReference();
        if (reference instanceof Variable) {
          CharSequence variableName = ((Variable) reference).getNameCS();
          if (! StringUtil.isEmpty(variableName))
            addInstruction(new PhpAccessFieldByVariableInstructionImpl(fieldName, variableName, fieldReference, access));
        } else if (reference instanceof ClassReference && PhpLangUtil.isSelfReference((ClassReference) reference)) {
           addInstruction(new PhpAccessFieldInObjectContextInstructionImpl(fieldName, fieldReference, access));
        }
      }
    } else if (myCurrentValue instanceof ArrayAccessExpression) {
      ArrayAccessExpression accessExpression =(ArrayAccessExpression) myCurrentValue;
      PsiElement value = accessExpression.getValue();
      // An element of an element ($a['x']['y']) is named by no variable: its readers take its base variable from the
      // anchor. The key is the index's expression, none for $a[].
      PsiElement base = value;
      while (base instanceof ArrayAccessExpression) base = ((ArrayAccessExpression) base).getValue();
      // When the base is not a named variable, as in a call result indexed with ['x'], no
      // instruction is added.
      if (base instanceof Variable) {
           CharSequence variableName = ((Variable) base).getNameCS();
           if (! StringUtil.isEmpty(variableName)) {
             ArrayIndex arrayIndex = accessExpression.getIndex();
             addInstruction(new PhpArrayAccessInstructionImpl(base == value ? variableName : null, arrayIndex == null ? null : arrayIndex.getValue(),
                                                              accessExpression, access));
             // A postfix ++ or -- on the element adds its read-write after, as on a variable.
             if (myCurrentValuePostAccess != null) {
               addInstruction(new PhpArrayAccessInstructionImpl(base == value ? variableName : null, arrayIndex == null ? null : arrayIndex.getValue(),
                                                                accessExpression, myCurrentValuePostAccess));
             }
           }
      }
    }
    // Clearing here means a value is accessed once; the flag value is irrelevant until the next
    // setCurrentValue overwrites it.
    myCurrentValue = null;
    myCurrentValueIsExpressionResult = true;
    myCurrentValuePostAccess = null;
  }

  private void resetCurrentValue(@NotNull Access access) {
    resetCurrentValue(access, true);
  }

  /**
   * A plain value left pending by a statement, as in "$a;" or "$a['k'];", gets a read, but the
   * result of an assignment or increment does not.
   */
  private void resetCurrentValueAfterStatement() {
    resetCurrentValue(READ_ACCESS, false);
  }

  /**
   * Leaves the post access untouched: visitPhpUnaryExpression sets it before calling this for a
   * postfix operator.
   */
  private void setCurrentValue(@Nullable PhpPsiElement currentValue, boolean isExpressionResult) {
    myCurrentValue = currentValue;
    myCurrentValueIsExpressionResult = isExpressionResult;
  }

  private void processFollowingDocComment(@Nullable PsiElement value) {
    PhpDocComment docComment = PhpPsiUtil.findNextSiblingOfClass(value, PhpDocComment.class);
    if (docComment != null) {
      docComment.accept(this);
    }
  }

  @Nullable
  private BreakContinueTarget getBreakContinueTarget(@Nullable PsiElement argument) {
    if (argument != null) {
      Integer arg = PhpCodeInsightUtil.toInt(argument);
      if (arg == null) {
        return getBreakContinueTarget(1);
      }
      return getBreakContinueTarget(arg.intValue());
    }
    else
      return getBreakContinueTarget(1);
  }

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
      myLabelToDefinitionInstruction = new THashMap<String, PhpGotoLabelDefinitionInstructionImpl>();
    }
    return myLabelToDefinitionInstruction;
  }

  @NotNull
  private MultiMap<String, PhpMarkerInstruction> getLabelToGotoInstructionMap() {
    if (myLabelToGotoInstruction == null) {
      myLabelToGotoInstruction = new MultiMap<String, PhpMarkerInstruction>();
    }
    return myLabelToGotoInstruction;
  }

  @Override
  public void visitPhpClass(PhpClass clazz) {
    addInstruction(createClassDeclarationInstruction(clazz));
  }

  @Override
  public void visitPhpNamespace(PhpNamespace namespace) {
  }

  @Override
  public void visitPhpFunction(Function function) {
    // A closure body is not part of this flow; only its use-list variables (an arrow function's
    // outer variables) are read at the point where the closure is created, by reference when
    // captured by reference.
    if (function.isClosure()) {
      Collection<Variable> variables =
        FunctionImpl.isShortArrowFunction(function) ? getArrowFunctionOuterVariables(function) : PhpPsiUtil.getUsedVariables(function);
      for (Variable variable : variables) {
        if (variable != null) {
          variable.accept(this);
          // Each captured variable is visited and read at once, by reference when
          // PhpWorkaroundUtil.isReadReference says it is captured so.
          resetCurrentValue(PhpWorkaroundUtil.isReadReference(variable) ? Access.READ_REF_ACCESS : Access.READ_ACCESS);
        }
      }
    } else {
      addInstruction(createFunctionDeclarationInstruction(function));
    }
  }

  @Override
  public void visitPhpUseList(PhpUseList useList) {
  }

  @Override
  public void visitPhpConstant(Constant constant) {
    PsiElement value = constant.getValue();
    if (value != null) {
      value.accept(this);
    }
    addInstruction(new PhpConstantDeclarationInstructionImpl(constant));
  }

  @Override
  public void visitPhpExit(PhpExit exitExpression) {
    PhpPsiElement argument = exitExpression.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(READ_ACCESS);
    }
    addInstruction(createInterruptScriptInstruction());
    jump(myExitInstruction);
  }

  @Override
  public void visitPhpInclude(Include include) {
    PhpPsiElement argument = include.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(READ_ACCESS);
    }
    addInstruction(new PhpIncludeInstructionImpl(include));
  }

  @Override
  public void visitPhpIsset(PhpIsset issetExpression) {
    for (PhpExpression variable : issetExpression.getVariables()) {
       if (variable != null) {
         variable.accept(this);
         resetCurrentValue(Access.ISSET_ACCESS);
       }
    }
  }

  @Override
  public void visitPhpEmpty(PhpEmpty emptyExpression) {
    for (PhpExpression variable : emptyExpression.getVariables()) {
       if (variable != null) {
         variable.accept(this);
         resetCurrentValue(Access.LIGHT_READ_ACCESS);
       }
    }
  }

  @Override
  public void visitPhpPrint(PhpPrintExpression printExpression) {
    PhpPsiElement argument = printExpression.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(READ_ACCESS);
    }
  }

  @Override
  public void visitPhpParenthesizedExpression(ParenthesizedExpression expression) {
    PhpPsiElement argument = expression.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(READ_ACCESS);
    }
  }

  @Override
  public void visitPhpUnaryExpression(UnaryExpression expr) {
    PhpPsiElement value = expr.getValue();
    if (value != null) {
      value.accept(this);
      IElementType expressionType = expr.getNode().getElementType();
      if (expressionType == PhpElementTypes.POSTFIX_EXPRESSION) {
        myCurrentValuePostAccess = Access.READ_WRITE_ACCESS;
      }
      else if (expressionType == PhpElementTypes.INFIX_WRITE_EXPRESSION) {
        resetCurrentValue(Access.READ_WRITE_ACCESS);
      }
      else {
        resetCurrentValue(READ_ACCESS);
        // The operand of !, a cast, a sign or @ has had its one read: the result is no variable the
        // parent could read again.
        return;
      }
    }
    // A null operand makes the pending value null, so the parent adds nothing.
    setCurrentValue(value, true);
  }

  @Override
  public void visitPhpBinaryExpression(BinaryExpression expression) {
    IElementType type = expression.getOperationType();
    if (PhpLangUtil.isShortCircuitAndOperator(type)) {
      PhpMarkerInstruction binaryOut = new PhpMarkerInstruction();

      PhpPsiElement leftOperand = PhpWorkaroundUtil.getLeftOperand(expression);

      PhpHostInstructionImpl conditionHost = createHostInstruction();
      PhpConditionInstructionImpl trueConditionInstruction = createTrueConditionInstruction(leftOperand);
      PhpConditionInstructionImpl falseConditionInstruction = createFalseConditionInstruction(leftOperand);

      pushConditionTargets(trueConditionInstruction, falseConditionInstruction);
      if (leftOperand != null) {
        leftOperand.accept(this);
      }
      resetCurrentValue(READ_ACCESS);
      popConditionTargets();

      addInstruction(conditionHost);
      addInstruction(falseConditionInstruction);
      // The stack top here is the enclosing condition's, as this operator popped its own pair just
      // before.
      if (myFalseTargets.empty()) {
        jump(binaryOut);
      } else {
        jump((PhpInstructionImpl)myFalseTargets.peek());
      }
      // Back at the host to lay out the true branch; the false branch above already ended in a
      // jump.
      lastInstruction = conditionHost;
      addInstruction(trueConditionInstruction);

      PhpPsiElement rightOperand = PhpWorkaroundUtil.getRightOperand(expression);
      if (rightOperand != null) {
        rightOperand.accept(this);
      }
      resetCurrentValue(READ_ACCESS);
      addInstruction(binaryOut);
    } else if (PhpLangUtil.isShortCircuitOrOperator(type)) {
      PhpMarkerInstruction binaryOut = new PhpMarkerInstruction();

      PhpPsiElement leftOperand = PhpWorkaroundUtil.getLeftOperand(expression);

      PhpHostInstructionImpl conditionHost = createHostInstruction();
      PhpConditionInstructionImpl trueConditionInstruction = createTrueConditionInstruction(leftOperand);
      PhpConditionInstructionImpl falseConditionInstruction = createFalseConditionInstruction(leftOperand);

      pushConditionTargets(trueConditionInstruction, falseConditionInstruction);
      if (leftOperand != null) {
        leftOperand.accept(this);
      }
      resetCurrentValue(READ_ACCESS);
      popConditionTargets();

      addInstruction(conditionHost);
      addInstruction(trueConditionInstruction);
      if (myTrueTargets.empty()) {
        jump(binaryOut);
      } else {
        jump((PhpInstructionImpl)myTrueTargets.peek());
      }
      lastInstruction = conditionHost;
      addInstruction(falseConditionInstruction);

      PhpPsiElement rightOperand = PhpWorkaroundUtil.getRightOperand(expression);
      if (rightOperand != null) {
        rightOperand.accept(this);
      }
      resetCurrentValue(READ_ACCESS);
      addInstruction(binaryOut);
    }
    else if (type == PhpTokenTypes.opCOALESCE) {
      // "??" runs its right operand only where the left one is null: a branch from after the left
      // operand, so a "throw" on the right does not end the flow of what follows
      PhpMarkerInstruction coalesceOut = new PhpMarkerInstruction();
      PhpPsiElement leftOperand = PhpWorkaroundUtil.getLeftOperand(expression);
      if (leftOperand != null) {
        leftOperand.accept(this);
        resetCurrentValue(READ_ACCESS);
      }
      PhpHostInstructionImpl conditionHost = createHostInstruction();
      addInstruction(conditionHost);
      jump(coalesceOut);
      lastInstruction = conditionHost;
      PhpPsiElement rightOperand = PhpWorkaroundUtil.getRightOperand(expression);
      if (rightOperand != null) {
        rightOperand.accept(this);
        resetCurrentValue(READ_ACCESS);
      }
      addInstruction(coalesceOut);
    }
    else {
      // Any other operator reads the left operand, then the right one, with no branch; a null
      // operation type adds nothing at all.
      if ((type != null)) {
        PhpPsiElement leftOperand = PhpWorkaroundUtil.getLeftOperand(expression);
        if (leftOperand != null) {
          leftOperand.accept(this);
          resetCurrentValue(READ_ACCESS);
        }
        PhpPsiElement rightOperand = PhpWorkaroundUtil.getRightOperand(expression);
        if (rightOperand != null) {
          rightOperand.accept(this);
          resetCurrentValue(READ_ACCESS);
        }
      }
    }
  }

  @Override
  public void visitPhpTernaryExpression(TernaryExpression expression) {
    PhpMarkerInstruction ternaryOut = new PhpMarkerInstruction();

    PsiElement condition = expression.getCondition();
    PhpHostInstructionImpl conditionHost = createHostInstruction();
    PhpConditionInstructionImpl trueConditionInstruction = createTrueConditionInstruction(condition);
    PhpConditionInstructionImpl falseConditionInstruction = createFalseConditionInstruction(condition);

    pushConditionTargets(trueConditionInstruction, falseConditionInstruction);

    if (condition != null) {
      condition.accept(this);
      resetCurrentValue(READ_ACCESS);
    }

    popConditionTargets();

    addInstruction(conditionHost);
    addInstruction(trueConditionInstruction);

    PsiElement trueVariant = expression.getTrueVariant();
    if (trueVariant != null) {
      trueVariant.accept(this);
      resetCurrentValue(READ_ACCESS);
    }
    jump(ternaryOut);

    lastInstruction = conditionHost;
    addInstruction(falseConditionInstruction);
    PsiElement falseVariant = expression.getFalseVariant();
    if (falseVariant != null) {
      falseVariant.accept(this);
      resetCurrentValue(READ_ACCESS);
    }
    addInstruction(ternaryOut);
  }

  @Override
  public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
    PsiElement[] children = expression.getChildren();
    for (PsiElement child : children) {
      IElementType childType = child.getNode().getElementType();
      if (PhpElementTypes.HASH_ARRAY_ELEMENT == childType) {
        PsiElement key = PhpPsiUtil.getChildOfType(child, PhpElementTypes.ARRAY_KEY);
        if (key != null) {
           key.accept(this);
           resetCurrentValue(READ_ACCESS);
        }
        PsiElement value = PhpPsiUtil.getChildOfType(child, PhpElementTypes.ARRAY_VALUE);
        if (value != null) {
           value.accept(this);
           resetCurrentValue(READ_ACCESS);
        }
      } else if (PhpElementTypes.ARRAY_VALUE == childType) {
           child.accept(this);
           resetCurrentValue(READ_ACCESS);
      }
    }
  }

  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
    PsiElement value = expression.getValue();
    if (value != null) {
      value.accept(this);
      resetCurrentValue(READ_ACCESS);
    }
    ArrayIndex arrayIndex = expression.getIndex();
    if (arrayIndex != null) {
      arrayIndex.accept(this);
      resetCurrentValue(READ_ACCESS);
    }
    setCurrentValue(expression, false);
  }

  @Override
  public void visitPhpFieldReference(FieldReference fieldReference) {
    PhpPsiElement classReference = PhpWorkaroundUtil.getClassReference(fieldReference);
    if (classReference != null) {
      for (PhpPsiElement nextPsiSibling = classReference.getNextPsiSibling(); nextPsiSibling != null; nextPsiSibling = nextPsiSibling.getNextPsiSibling()) {
        nextPsiSibling.accept(this);
      }
      classReference.accept(this);
      resetCurrentValue(READ_ACCESS);
    }
    setCurrentValue(fieldReference, false);
  }

  @Override
  public void visitPhpMethodReference(MethodReference reference) {
    ParameterList parameterList = reference.getParameterList();
    PhpPsiElement classReference = PhpWorkaroundUtil.getClassReference(reference);
    if (classReference != null) {
      PhpPsiElement nextPsiSibling = classReference.getNextPsiSibling();
      if ((nextPsiSibling != null) && (nextPsiSibling != parameterList)) {
        nextPsiSibling.accept(this);
        resetCurrentValue(READ_ACCESS);
      }
      classReference.accept(this);
      resetCurrentValue(READ_ACCESS);
    }
    if (parameterList != null) {
      parameterList.accept(this);
    }
    processCall(reference);
  }

  @Override
  public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
    PhpExpression classReference = constantReference.getClassReference();
    if (classReference != null) {
        classReference.accept(this);
        resetCurrentValue(READ_ACCESS);
    }
    // "C::{$name}": the constant's name is read from the expression in the braces
    PsiElement lookUp = PhpPsiUtil.getChildByCondition(constantReference, e -> PhpPsiUtil.isOfType(
      PhpPsiUtil.getPrevSiblingIgnoreWhitespace(e, true), PhpTokenTypes.chLBRACE));
    if (lookUp != null) {
      lookUp.accept(this);
      resetCurrentValue(READ_ACCESS);
    }
  }

  @Override
  public void visitPhpStatement(Statement statement) {
    addStatementInstruction(statement);
    super.visitPhpStatement(statement);

    resetCurrentValueAfterStatement();
  }

  @Override
  public void visitPhpIf(If ifStatement) {
    addStatementInstruction(ifStatement);

    PhpMarkerInstruction ifOutInstruction  = new PhpMarkerInstruction();
    PhpPsiElement condition = ifStatement.getCondition();

    PhpHostInstructionImpl ifConditionHost = createHostInstruction();
    PhpConditionInstructionImpl trueIfConditionInstruction = createTrueConditionInstruction(condition);
    PhpConditionInstructionImpl falseIfConditionInstruction = createFalseConditionInstruction(condition);

    pushConditionTargets(trueIfConditionInstruction, falseIfConditionInstruction);

    if (condition != null) {
      condition.accept(this);
      resetCurrentValue(READ_ACCESS);
    }

    popConditionTargets();

    addInstruction(ifConditionHost);
    addInstruction(trueIfConditionInstruction);

    Statement thenStatement = ifStatement.getStatement();
    if (thenStatement != null) {
       thenStatement.accept(this);
    }
    jump(ifOutInstruction);
    // Back at the host so the false branch starts from the condition rather than from the end of
    // the then-statement.
    lastInstruction = ifConditionHost;
    addInstruction(falseIfConditionInstruction);

    ElseIf[] elseIfBranches = ifStatement.getElseIfBranches();
    for (ElseIf elseIfBranch : elseIfBranches) {
      PhpPsiElement elseIfCondition = elseIfBranch.getCondition();

      PhpHostInstructionImpl elseIfConditionHost = createHostInstruction();
      PhpConditionInstructionImpl trueElseIfConditionInstruction = createTrueConditionInstruction(elseIfCondition);
      PhpConditionInstructionImpl falseElseIfConditionInstruction = createFalseConditionInstruction(elseIfCondition);

      pushConditionTargets(trueElseIfConditionInstruction, falseElseIfConditionInstruction);

      if (elseIfCondition != null) {
         elseIfCondition.accept(this);
         resetCurrentValue(READ_ACCESS);
      }

      popConditionTargets();

      // Each elseif gets its own host, entered from the previous false branch, so an elseif
      // condition is evaluated only when all earlier ones failed.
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

    Else elseBranch = ifStatement.getElseBranch();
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
    PhpMarkerInstruction forOutInstruction  = new PhpMarkerInstruction();

    pushBreakContinueTargets(forStatement, forOutInstruction, continueTargetInstruction);
    PhpPsiElement[] initialExpressions = forStatement.getInitialExpressions();
    for (PhpPsiElement initialExpression : initialExpressions) {
      initialExpression.accept(this);
      // Init expressions are whole expressions, not consumed values: an assignment result stays
      // unread, as at a statement end.
      resetCurrentValueAfterStatement();
    }
    addInstruction(loopBeginInstruction);

    PhpPsiElement[] conditionalExpressions = forStatement.getConditionalExpressions();
    final PhpHostInstructionImpl conditionHost = createHostInstruction();

    final PhpConditionInstructionImpl trueConditionInstruction;
    final PhpConditionInstructionImpl falseConditionInstruction;
    if (conditionalExpressions.length > 0) {
      PhpPsiElement condition = conditionalExpressions[conditionalExpressions.length - 1];
      trueConditionInstruction = createTrueConditionInstruction(condition);
      falseConditionInstruction = createFalseConditionInstruction(condition);
    } else {
      trueConditionInstruction = createTrueConditionInstruction(null);
      falseConditionInstruction = createFalseConditionInstruction(null);
    }

    pushConditionTargets(trueConditionInstruction, falseConditionInstruction);
    for (PhpPsiElement conditionalExpression : conditionalExpressions) {
      conditionalExpression.accept(this);
      resetCurrentValue(READ_ACCESS);
    }
    popConditionTargets();

    addInstruction(conditionHost);
    addInstruction(trueConditionInstruction);
    final Statement loopBody = forStatement.getStatement();
    if (loopBody != null) {
      loopBody.accept(this);
    }
    // A continue lands here, so the repeated expressions still run before the condition.
    addInstruction(continueTargetInstruction);
    PhpPsiElement[] repeatedExpressions = forStatement.getRepeatedExpressions();
    for (PhpPsiElement repeatedExpression : repeatedExpressions) {
       repeatedExpression.accept(this);
       resetCurrentValueAfterStatement();
    }
    addInstruction(loopEndInstruction);
    jump(loopBeginInstruction);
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

    pushBreakContinueTargets(whileStatement, whileOutInstruction, loopBeginInstruction);
    addInstruction(loopBeginInstruction);
    PhpPsiElement condition = whileStatement.getCondition();

    PhpHostInstructionImpl conditionHost = createHostInstruction();
    PhpConditionInstructionImpl trueConditionInstruction = createTrueConditionInstruction(condition);
    PhpConditionInstructionImpl falseConditionInstruction = createFalseConditionInstruction(condition);

    pushConditionTargets(trueConditionInstruction, falseConditionInstruction);

    if (condition != null) {
      condition.accept(this);
      resetCurrentValue(READ_ACCESS);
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
    // The false branch starts at the host, so whileOut follows the condition and not the body.
    lastInstruction = conditionHost;
    addInstruction(falseConditionInstruction);
    addInstruction(whileOutInstruction);

    popBreakContinueTargets();
  }

  @Override
  public void visitPhpDoWhile(DoWhile doWhileStatement) {
    addStatementInstruction(doWhileStatement);

    PhpMarkerInstruction loopBeginInstruction = new PhpMarkerInstruction();
    PhpMarkerInstruction doWhileOutInstruction = new PhpMarkerInstruction();
    PhpMarkerInstruction continueTargetInstruction = new PhpMarkerInstruction();

    // continue in a do-while goes to the condition that follows the body.
    pushBreakContinueTargets(doWhileStatement, doWhileOutInstruction, continueTargetInstruction);
    addInstruction(loopBeginInstruction);
    final Statement doWhileBody = doWhileStatement.getStatement();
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
      resetCurrentValue(READ_ACCESS);
    }

    popConditionTargets();

    addInstruction(conditionHost);
    addInstruction(trueConditionInstruction);
    jump(loopBeginInstruction);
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

    PsiElement array = PhpWorkaroundUtil.getForeachArray(foreachStatement);
    if (array != null) {
      array.accept(this);
      resetCurrentValue(READ_ACCESS);
    }

    addInstruction(loopBeginInstruction);

    PhpHostInstructionImpl foreachHost = createHostInstruction();
    addInstruction(foreachHost);
    jump(foreachOutInstruction);

    lastInstruction = foreachHost;

    List<PhpReference> keys = PhpPsiUtil.getChildren(foreachStatement, PhpReference.INSTANCEOF);
    for (PhpReference key : keys) {
       // The array itself can be a PhpReference child of the statement, so it is excluded to avoid
       // writing it.
       if (key != array) {
         key.accept(this);
         resetCurrentValue(getForeachKeyValueAccessTypeByPrevSibling(key));
       }
    }
    if (!keys.isEmpty()) processFollowingDocComment(keys.get(keys.size() - 1));

    final Statement loopBodyStatement = foreachStatement.getStatement();
    if (loopBodyStatement != null) {
      loopBodyStatement.accept(this);
    }
    addInstruction(loopEndInstruction);
    jump(loopBeginInstruction);
    addInstruction(foreachOutInstruction);

    popBreakContinueTargets();
  }

  /**
   * A key or value written with & gets a reference write, any other a plain write.
   */
  private static Access getForeachKeyValueAccessTypeByPrevSibling(@NotNull PhpReference key) {
    if (PhpCodeInsightUtil.isForeachKeyOrValueAssignedByReference(key))
      return Access.WRITE_REF_ACCESS;
    else
      return Access.WRITE_ACCESS;
  }

  @Override
  public void visitPhpSwitch(PhpSwitch switchStatement) {
    addStatementInstruction(switchStatement);

    PhpMarkerInstruction switchOutInstruction = new PhpMarkerInstruction();
    PhpMarkerInstruction defaultStatementBegin = null;

    pushBreakContinueTargets(switchStatement, switchOutInstruction, switchOutInstruction);

    PsiElement switchArgument = switchStatement.getArgument();
    if (switchArgument != null) {
       switchArgument.accept(this);
       resetCurrentValue(READ_ACCESS);
    }

    PhpCase[] allCases = switchStatement.getAllCases();
    PhpCase defaultCase = switchStatement.getDefaultCase();
    PhpMarkerInstruction[] caseStatementBegins = new PhpMarkerInstruction[allCases.length];
    for (int i = 0; i < allCases.length; ++i) {
      if (allCases[i] == defaultCase) {
        defaultStatementBegin = new PhpMarkerInstruction();
        caseStatementBegins[i] = defaultStatementBegin;
      } else {
        PsiElement caseArgument = allCases[i].getArgument();
        if (caseArgument != null) {
          caseArgument.accept(this);
          resetCurrentValue(READ_ACCESS);
        }

        caseStatementBegins[i] = new PhpMarkerInstruction();

        PhpHostInstructionImpl caseHost = createHostInstruction();
        addInstruction(caseHost);

        addInstruction(new PhpCaseConditionInstructionImpl(caseArgument, switchArgument, caseStatementBegins[i]));

        lastInstruction = caseHost;
        // False result of this case test; the next case test or the final jump continues from it.
        addInstruction(new PhpBaseCaseConditionInstructionImpl(caseArgument, switchArgument, false));
      }
    }
    // When no test matches, control goes to the default case's statements when there is one,
    // otherwise past the switch.
    jump(defaultStatementBegin != null ? defaultStatementBegin : switchOutInstruction);

    // Bodies are laid out in source order with lastInstruction carried over, so a case without
    // break falls through into the next case's marker. Example: "case 1: a(); case 2: b(); break;"
    // runs a() into b() and then jumps to switchOut.
    for (int i = 0; i < allCases.length; ++i) {
      addInstruction(caseStatementBegins[i]);

      processFollowingDocComment(allCases[i].getArgument());

      final PsiElement caseStatement = allCases[i].getStatement();
      if (caseStatement != null) {
        caseStatement.accept(this);
      }
    }
    addInstruction(switchOutInstruction);

    popBreakContinueTargets();
  }

  /**
   * Each arm (its conditions, then its result) is one branch from the subject, joined after the match,
   * so an arm that throws leaves the others' flow alone.
   */
  @Override
  public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
    PhpExpression argument = matchExpression.getArgument();
    if (argument != null) {
      // The subject is read before any arm.
      argument.accept(this);
      resetCurrentValue(READ_ACCESS);
    }
    PhpMarkerInstruction matchOut = new PhpMarkerInstruction();
    PhpHostInstructionImpl matchHost = createHostInstruction();
    addInstruction(matchHost);
    // Every arm starts from the same host and ends in a jump to matchOut; with no arms the host
    // itself falls into matchOut.
    for (PhpMatchArm arm : ((PhpMatchExpressionImpl)matchExpression).getAllMatchArms()) {
      lastInstruction = matchHost;
      arm.accept(this);
      resetCurrentValue(READ_ACCESS);
      jump(matchOut);
    }
    addInstruction(matchOut);
  }

  @Override
  public void visitPhpReturn(PhpReturn returnStatement) {
    // The argument is read before the exit marker and the return instruction.
    addStatementInstruction(returnStatement);

    PsiElement argument = returnStatement.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(READ_ACCESS);
    }
    addInstruction(new PhpExitMarkerInstruction());  // marking place for exceptional values in tryInstructionOut
    PhpReturnInstructionImpl returnInstruction =  new PhpReturnInstructionImpl(argument);
    // The innermost finally (top of the list) runs first; finally blocks chain outward through
    // addNextFinallyBlock, and the outermost one (index 0) finally continues to the return.
    // Example with two nested try/finally: return jumps to the inner finally, its end joins the
    // outer finally, and the outer finally's end joins the return instruction. A return inside a
    // catch clause within the innermost try goes to the exit, as a throw there does: through the
    // shared finally it would go on after the try. So does a return in a try whose finally other
    // paths enter: visitPhpTry joins the return's marker once it knows whether they do.
    PhpFinallyInstructionsBlock topFinally = getTopFinallyBlock();
    // The Catch search stops at the innermost try's start offset, so only a catch clause inside
    // that try counts; catch clauses are visited while their try's finally block is still on the
    // list.
    if (topFinally != null && PsiTreeUtil.getParentOfType(returnStatement, Catch.class, true, topFinally.getTryStartOffset()) == null) {
      PhpFinallyInstructionsBlock lastFinally = myFinallyBlocks.get(0);
      lastFinally.addSuccessor(returnInstruction);

      // Host, then an exit marker recorded against the return instruction; visitPhpTry later joins
      // that marker either to the return itself or to the finally entry. The flow is interrupted,
      // so the return instruction below gets its predecessors from the outermost finally end and
      // from that join.
      addInstruction(createHostInstruction());
      addInstruction(new PhpExitMarkerInstruction());
      topFinally.myReturns.put(lastInstruction, returnInstruction);
      interruptFlow();
    }
    addInstruction(returnInstruction);
    // The return instruction always leads to the exit point, whether it was reached directly or
    // through the finally chain.
    jump(myExitInstruction);
  }

  @Override
  public void visitPhpBreak(PhpBreak breakStatement) {
    addStatementInstruction(breakStatement);

    PsiElement argument = breakStatement.getArgument();
    if (argument != null) {
        argument.accept(this);
        resetCurrentValue(READ_ACCESS);
    }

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
       resetCurrentValue(READ_ACCESS);
    }

    BreakContinueTarget breakContinueTarget = getBreakContinueTarget(argument);
    PhpBreakContinueInstructionImpl breakContinueInstruction = createBreakContinueInstruction(breakContinueTarget);
    addInstruction(breakContinueInstruction);
    if (breakContinueTarget != null) {
      processBreakContinueWithFinally(breakContinueTarget, breakContinueTarget.getContinueTarget());
    }
  }

  /**
   * Compares start offsets: a try that starts after the loop lies inside it, so leaving the loop
   * must run that try's finally first, and the finally end gets an edge to the target. Example:
   * "while (...) { try { break; } finally { f(); } }" goes break, f(), whileOut; with the loop
   * inside the try the jump is direct. Only the innermost finally block is compared.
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

  @Override
  public void visitPhpGoto(PhpGoto gotoStatement) {
    String label = gotoStatement.getName();

    addStatementInstruction(gotoStatement);

    Map<String, PhpGotoLabelDefinitionInstructionImpl> labelToDefinitionInstruction = getLabelToDefinitionInstructionMap();
    PhpGotoLabelDefinitionInstructionImpl labelInstruction = labelToDefinitionInstruction.get(label);
    if (labelInstruction == null) {
      // May be it does not exist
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

  @Override
  public void visitPhpGotoLabel(PhpGotoLabel gotoLabel) {
    String label = gotoLabel.getName();

    PhpGotoLabelDefinitionInstructionImpl labelInstruction = new PhpGotoLabelDefinitionInstructionImpl(gotoLabel);
    Map<String, PhpGotoLabelDefinitionInstructionImpl> labelToDefinitionInstruction = getLabelToDefinitionInstructionMap();
    labelToDefinitionInstruction.put(label, labelInstruction);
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
          resetCurrentValue(UNSET_ACCESS);
       }
    }
  }

  @Override
  public void visitPhpGlobal(Global globalStatement) {
    addStatementInstruction(globalStatement);

    for (Variable variable : globalStatement.getVariables()) {
      if (variable != null) {
         variable.accept(this);
         resetCurrentValue(Access.WRITE_REF_ACCESS);
      }
    }
  }

  @Override
  public void visitPhpStaticStatement(PhpStaticStatement staticStatement) {
    addStatementInstruction(staticStatement);

    for (AssignmentExpression declaration : staticStatement.getDeclarations()) {
      PhpPsiElement variable = declaration.getVariable();
      if (variable != null) {
        variable.accept(this);
        resetCurrentValue(WRITE_ACCESS);
      }
    }
  }

  @Override
  public void visitPhpEchoStatement(PhpEchoStatement echoStatement) {
    addStatementInstruction(echoStatement);

    for (PhpPsiElement argument : echoStatement.getArguments()) {
        argument.accept(this);
        resetCurrentValue(READ_ACCESS);
    }
  }

  @Override
  public void visitPhpYield(PhpYield yield) {
    super.visitPhpYield(yield);
    // "yield key => value" gives both, "yield value" and "yield from" the value only
    PhpExpression[] operands = PsiTreeUtil.getChildrenOfType(yield, PhpExpression.class);
    PsiElement value = operands == null ? null : operands[operands.length - 1];
    addInstruction(new PhpYieldInstructionImpl(operands != null && operands.length > 1 ? operands[0] : null, value));
  }

  @Override
  public void visitPhpThrow(PhpThrow throwStatement) {
    // The argument is read, then an exit marker, then the throw instruction with a copy of the
    // catch hosts in scope, and finally a jump to the exit point.
    addStatementInstruction(throwStatement);

    PsiElement argument = throwStatement.getArgument();
    if (argument != null) {
      argument.accept(this);
      resetCurrentValue(READ_ACCESS);
    }
    addInstruction(new PhpExitMarkerInstruction());  // marking place for exceptional values in tryInstructionOut
    PhpLinearInstructionImpl throwInstruction = new PhpThrowInstructionImpl(throwStatement, argument, new ArrayList<PhpHostInstruction>(myCatchMatchingList));
    if (!myFinallyBlocks.isEmpty()) {
      PhpFinallyInstructionsBlock topFinally = myFinallyBlocks.get(myFinallyBlocks.size() - 1);
      // A throw in a try whose enclosing chain has no catch clauses cannot be caught locally, so
      // control goes through the finally chain before reaching the throw instruction. Otherwise the
      // exception is assumed to reach a catch host and the finally is entered from there; a throw
      // inside a catch clause goes to the exit, as it would go on after the shared finally.
      if (!topFinally.haveCatchClauses()) {
        // The exit marker is joined to the innermost finally entry, and the outermost finally end
        // gets an edge to the throw instruction; after the jump the throw instruction itself has
        // no direct predecessor.
        jump(topFinally.getFirstInstruction());
        PhpFinallyInstructionsBlock lastFinally = myFinallyBlocks.get(0);
        lastFinally.addSuccessor(throwInstruction);
      }
    }
    addInstruction(throwInstruction);
    jump(myExitInstruction);
  }

  @Override
  public void visitPhpTry(Try tryStatement) {
    final Catch[] catches = tryStatement.getCatchClauses();
    final Finally finallyBlock = tryStatement.getFinallyBlock();
    final int startOffset = tryStatement.getTextRange().getStartOffset();

    // Created only when there is a finally block; pushing it before the body lets returns, throws,
    // breaks and continues inside the body route through it.
    final PhpFinallyInstructionsBlock finallyInstructions = PhpFinallyInstructionsBlock.createFinallyInstructionsBlock(finallyBlock, catches.length > 0, startOffset);
    addNextFinallyBlock(finallyInstructions);
    // Normal exits from the body and from each catch clause go here: the finally entry, or a plain
    // marker when there is no finally.
    final PhpMarkerInstruction tryInstructionOut = finallyInstructions == null ? new PhpMarkerInstruction() : finallyInstructions.getFirstInstruction();

    PhpHostInstructionImpl[] catchConditionHosts = new PhpHostInstructionImpl[catches.length];

    // Hosts exist before the body is visited, so try, throw and call instructions inside it can
    // list them; they are popped after the body, so a catch clause does not list its own try's
    // hosts.
    for (int i = 0; i < catches.length; ++i) {
      catchConditionHosts[i] = createHostInstruction();
      myCatchMatchingList.add(catchConditionHosts[i]);
    }

    addInstruction(new PhpTryInstructionImpl(tryStatement, new ArrayList<PhpHostInstruction>(myCatchMatchingList)));

    final Statement tryBody = tryStatement.getStatement();
    if (tryBody != null) {
       tryBody.accept(this);
    }
    jump(tryInstructionOut);

    for (int i = 0; i < catches.length; ++i) {
      myCatchMatchingList.remove(myCatchMatchingList.size() - 1);
    }

    // Catch hosts are chained: the first one has no predecessor from the builder, and each one's
    // false branch (exception type not matched) leads to the next host. The true branch writes the
    // exception variable, runs the catch body and jumps to the try's out point.
    for (int i = 0; i < catches.length; ++i) {
      PhpHostInstructionImpl conditionHost = catchConditionHosts[i];

      Catch aCatch = catches[i];
      final Variable exceptionVariable = aCatch.getException();
      final ClassReference exceptionType = aCatch.getExceptionType();

      PhpCatchConditionInstructionImpl trueCatchConditionInstruction = createTrueCatchConditionInstruction(exceptionType, exceptionVariable);
      PhpCatchConditionInstructionImpl falseCatchConditionInstruction = createFalseCatchConditionInstruction(exceptionType, exceptionVariable);

      addInstruction(conditionHost);
      addInstruction(trueCatchConditionInstruction);

      catches[i].accept(this);
      jump(tryInstructionOut);
      lastInstruction = conditionHost;
      addInstruction(falseCatchConditionInstruction);
    }

    // Without finally, an exception matched by no clause goes to the exit point, and the out
    // marker then collects the body end and the catch ends.
    if (finallyInstructions == null) {
       if (catches.length > 0) { // an exception matched by no catch clause goes to the exit
          jump(myExitInstruction);
       }
       addInstruction(tryInstructionOut);
    } else {
      // Popped before the finally body is visited, so returns and throws inside the finally route
      // through the enclosing finally blocks only.
      removeTopFinallyBlock();
      addInstruction(tryInstructionOut);
      // The try's returns enter the finally only when nothing else does; else they go to their return
      // instruction, and a walk that starts inside the finally meets them at its host.
      PhpFinallyHostInstruction host = new PhpFinallyHostInstruction(finallyInstructions.haveCatchClauses());
      // True when the try has no catch clauses, its own or inherited, and some path other than an
      // exit marker reaches the finally entry. Example: in "try { return 1; } finally { f(); }"
      // nothing else enters, so the return runs f() first; in "try { if ($c) return 1; g(); }
      // finally { f(); }" the return goes to its return instruction and its host is recorded as an
      // interruptible predecessor.
      boolean entered = !host.haveCatchClauses() && !tryInstructionOut.getPredecessors().isEmpty() && !exitPointWasReached(tryInstructionOut.getPredecessors());
      finallyInstructions.myReturns.forEach((marker, ret) -> {
        if (entered) marker.getPredecessors().forEach(host::addInterruptiblePredecessor);
        marker.join(entered ? ret : tryInstructionOut);
      });
      // The host comes right after the entry, and it becomes the current finally host while the
      // body is visited, so every finally instruction records it; the outer host is restored
      // afterwards.
      addInstruction(host);
      PhpFinallyHostInstruction outerHost = myFinallyHost;
      myFinallyHost = host;
      assert finallyBlock != null;
      finallyBlock.accept(this);
      myFinallyHost = outerHost;
      // The end instruction continues the normal flow after the try; its other successors (outer
      // finally entry, break targets, returns, throws) come from addSuccessor.
      addInstruction(finallyInstructions.getLastInstruction());
      Collection<PhpInstruction> finallyBlockPredecessors = tryInstructionOut.getPredecessors();
      // When every path into the finally was exceptional, such as only a throw's exit marker or an
      // unmatched catch branch, the code after the try is unreachable from here. Example: "try {
      // throw $e; } finally {...}" with no catch.
      if (!finallyBlockPredecessors.isEmpty() && exitPointWasReached(finallyBlockPredecessors)) {
         interruptFlow();
      }
    }
  }

  /**
   * The first catch-condition instruction decides: a false result (no clause matched) counts as
   * exceptional. Exit markers are skipped, and any other instruction means normal flow. An empty
   * collection yields true, so callers check emptiness first.
   */
  private static boolean exitPointWasReached(@NotNull Collection<PhpInstruction> instructions) {
    for (PhpInstruction instruction : instructions) {
      if (instruction instanceof PhpCatchConditionInstruction) {
        return !((PhpCatchConditionInstruction)instruction).getResult();
      } else if (instruction instanceof PhpExitMarkerInstruction) {
        // nothing
      } else {
         return false;
       }
    }
    return true;
  }

  /**
   * The new innermost block's end leads to the enclosing block's entry, and it inherits the
   * enclosing haveCatchClauses flag, so a throw in a catch-less inner try inside a try with
   * catches is treated as catchable. A null block is ignored.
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

  @Override
  public void visitPhpCatch(Catch aCatch) {
    final Variable exceptionVariable = aCatch.getException();
    if (exceptionVariable != null) {
       exceptionVariable.accept(this);
       resetCurrentValue(WRITE_ACCESS);
    }
    final Statement statement = aCatch.getStatement();
    if (statement != null) {
       statement.accept(this);
    }
  }

  @Override
  public void visitPhpVariable(Variable variable) {
    super.visitPhpVariable(variable);
    resetCurrentValue(READ_ACCESS);
    setCurrentValue(variable, false);
  }

  @Override
  public void visitPhpDocVariable(PhpDocVariable phpDocVariable) {
    super.visitPhpDocVariable(phpDocVariable);

    PhpDocTag tag = (PhpDocTag)PhpPsiUtil.getParentByCondition(phpDocVariable, PhpDocTag.INSTANCEOF);
    if ((tag != null) && PhpDocUtil.isDocVarType(tag.getName())) {
      CharSequence variableName = phpDocVariable.getNameCS();
      if (! StringUtil.isEmpty(variableName))
         addInstruction(new PhpVariableDocDeclarationInstructionImpl(variableName, phpDocVariable));
    }
  }

  @Override
  public void visitPhpConstantReference(ConstantReference reference) {
    super.visitPhpConstantReference(reference);
    // A value still pending (a match subject before a 'true =>' arm) is read first, as before a variable.
    resetCurrentValue(READ_ACCESS);
    setCurrentValue(reference, false);
  }

  @Override
  public void visitPhpFunctionCall(FunctionReference reference) {
    PhpPsiElement firstPsiChild = reference.getFirstPsiChild();
    // Only a variable or array element used as the called name is read; a plain name is not an
    // access. A callee that is itself a call or a parenthesized expression is visited as one.
    if ((firstPsiChild instanceof Variable) || (firstPsiChild instanceof ArrayAccessExpression)) {
      firstPsiChild.accept(this);
      resetCurrentValue(READ_ACCESS);
    }
    if (firstPsiChild instanceof ParenthesizedExpression || firstPsiChild instanceof FunctionReference) {
      firstPsiChild.accept(this);
    }
    ParameterList parameterList = reference.getParameterList();
    if (parameterList != null) {
      parameterList.accept(this);
    }
    String functionName = reference.getName();
    // Each argument whose string value, from PhpCodeInsightUtil.toString, is non-empty yields a
    // light read of that variable name anchored at the argument. Example: compact('a', 'b')
    // records light reads of $a and $b after the normal reads of the arguments.
    if ((functionName != null) && (COMPACT_FUNCTION.equals(functionName))) {
      if (parameterList != null) {
        for (PsiElement parameter : parameterList.getParameters()) {
          if (parameter instanceof PhpPsiElement) {
            CharSequence varName = PhpCodeInsightUtil.toString(parameter);
            if (!StringUtil.isEmpty(varName)) {
              Access access = Access.LIGHT_READ_ACCESS;
              addInstruction(new PhpAccessVariableInstructionImpl((PhpPsiElement)parameter, varName, access));
            }
          }
        }
      }
    }
    processCall(reference);
  }

  /**
   * The call instruction takes a copy of the catch hosts in scope. With custom exit points a
   * no-return call adds an interrupt and jumps to the exit point, so code after it is unreachable
   * from here.
   */
  private void processCall(@NotNull FunctionReference reference) {
    addInstruction(new PhpCallInstructionImpl(reference, new SmartList<PhpHostInstruction>(myCatchMatchingList)));
    if (myCustomExitPoints && PhpNoReturnProvider.customNoReturn(reference)) {
      addInstruction(createInterruptScriptInstruction());
      jump(myExitInstruction);
    }
  }

  @Override
  public void visitPhpNewExpression(NewExpression expression) {
    ClassReference classReference = expression.getClassReference();
    // "new $cls()" or "new ($expr)": the class is given by an expression, which is read
    PhpPsiElement classExpression = classReference != null ? classReference : expression.getFirstPsiChild();
    // An argument list taken as the first child means there is no class part; an anonymous class
    // body is skipped, so it gets no declaration instruction here.
    if (classExpression != null && !(classExpression instanceof ParameterList) && !(classExpression instanceof PhpClass)) {
      classExpression.accept(this);
      resetCurrentValue(READ_ACCESS);
    }
    ParameterList parameterList = expression.getParameterList();
    if (parameterList != null) {
      parameterList.accept(this);
    }
  }

  @Override
  public void visitPhpAssignmentExpression(AssignmentExpression expr) {
    boolean assignByReference = PhpWorkaroundUtil.isAssignByReference(expr);
    PhpPsiElement value = expr.getValue();
    if (value != null) {
      value.accept(this);
      resetCurrentValue(assignByReference ? READ_REF_ACCESS : READ_ACCESS);
    }
    PhpPsiElement variable = expr.getVariable();
    if (variable != null) {
      variable.accept(this);
      resetCurrentValue(assignByReference ? WRITE_REF_ACCESS : WRITE_ACCESS);
    }
    setCurrentValue(variable, true);
  }

  @Override
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    PsiElement value = expression.getValue();
    if (value != null) {
      value.accept(this);
      resetCurrentValue(READ_ACCESS);
    }
    PsiElement variable = expression.getVariable();
    if (variable != null) {
      variable.accept(this);
      resetCurrentValue(READ_WRITE_ACCESS);
    }
  }

  @Override
  public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
    PsiElement value = multiassignmentExpression.getValue();
    if (value != null) {
      value.accept(this);
      resetCurrentValue(READ_ACCESS);
    }
    // nested list(...) and [...] targets and keyed entries are assigned as well
    for (PhpPsiElement variable : MultiassignmentExpressionImpl.getUnpackedVariablesFromMultiAssignment(multiassignmentExpression)) {
        variable.accept(this);
        resetCurrentValue(WRITE_ACCESS);
    }
  }

  @Override
  public void visitPhpParameterList(ParameterList list) {
    PsiElement[] parameters = list.getParameters();
    for (final PsiElement parameter : parameters) {
      parameter.accept(this);
      if (parameter instanceof Variable) {
        resetCurrentValue(new DefaultAccess() {
          @Override
          public boolean isReadRef() {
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
        resetCurrentValue(READ_ACCESS);
      }
    }
  }

  /**
   * Access of a call argument: a reference read when the callee takes that parameter by reference,
   * otherwise a plain read; decided when queried, as in visitPhpParameterList.
   */
  public static @NotNull Access getArgumentAccess(@Nullable FunctionReference reference, int index, @NotNull PhpPsiElement anchor) {
    return new DefaultAccess() {
      @Override
      public boolean isReadRef() {
        // A variable anchor asks the variable itself; any other anchor resolves the callee on each
        // query and checks the parameter at that index. An unresolved callee or a missing
        // parameter gives a plain read.
        if (anchor instanceof Variable) return ((Variable)anchor).isWriteAccess();
        PsiElement callee = reference != null ? reference.resolve() : null;
        com.jetbrains.php.lang.psi.elements.Parameter parameter = callee instanceof Function ? ((Function)callee).getParameter(index) : null;
        return parameter != null && parameter.isPassByRef();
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
  }

  /**
   * A marker type that exitPointWasReached skips, so it can tell paths leaving through return or
   * throw from normal flow; build() removes it like any marker.
   */
  private static class PhpExitMarkerInstruction extends PhpMarkerInstruction {
  }

  /**
   * The statement is compared by start offset with a finally block's try and is also recorded on
   * the break or continue instruction.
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
   * Placeholder for a point whose successor is not yet known; build() reroutes its edges, and
   * dispose() drops them.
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

  /**
   * The entry marker and end instruction of one try's finally block, with the try start offset for
   * break and continue routing, and the return markers of its try mapped to their return
   * instructions in insertion order.
   */
  private static class PhpFinallyInstructionsBlock {
    private boolean myHaveCatchClauses;
    private int myTryStartOffset;
    private PhpMarkerInstruction myFirstInstruction;
    private PhpFinallyEndInstructionImpl myLastInstruction;
    /**
     * Filled by visitPhpReturn, read by visitPhpTry once it knows whether other paths enter the
     * finally.
     */
    private final Map<PhpInstructionImpl, PhpInstructionImpl> myReturns = new java.util.LinkedHashMap<>();

    @Nullable
    public static PhpFinallyInstructionsBlock createFinallyInstructionsBlock(@Nullable Finally finallyBlock, boolean haveCatchClauses, int startOffset) {
      // Null when there is no finally block; callers check for null before pushing or routing.
      return  finallyBlock == null ? null : new PhpFinallyInstructionsBlock(new PhpMarkerInstruction(), new PhpFinallyEndInstructionImpl(), haveCatchClauses, startOffset);
    }

    private PhpFinallyInstructionsBlock(@NotNull PhpMarkerInstruction firstInstruction, @NotNull PhpFinallyEndInstructionImpl lastInstruction, boolean haveCatchClauses, int startOffset) {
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
     * Gives the finally end an edge to the instruction; called for the enclosing block's entry,
     * break and continue targets, returns and throws leaving through this block.
     */
    private void addSuccessor(@NotNull PhpInstructionImpl instruction) {
      myLastInstruction.join(instruction);
    }
  }

  private static PhpHostInstructionImpl createHostInstruction() {
    return new PhpHostInstructionImpl();
  }

  /**
   * The true branch of a condition; the condition is null for a for loop without conditions.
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
   * With no target, as for a break deeper than the nesting, the instruction records no statement.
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

  /**
   * Computes the access kind of an anchor from its parent without building, following the rules
   * the visitors apply. Checks run in order: targets of an enclosing list assignment, then direct
   * parents by type, then a static statement by element type. Unlike the builder, a postfix ++
   * gives only read-write here.
   */
  public static PhpAccessInstruction.Access getAccess(@NotNull PhpPsiElement anchor) {
    final PsiElement variableParent = anchor.getParent();
    final MultiassignmentExpression multiassignment = PhpPsiUtil.getParentOfClass(anchor, MultiassignmentExpression.class);

    // The search goes through all enclosing list assignments, so a target nested in an inner
    // list(...) is a write.
    if (multiassignment != null && MultiassignmentExpressionImpl.getUnpackedVariablesFromMultiAssignment(multiassignment).contains(anchor)) {
      return PhpAccessInstruction.Access.WRITE_ACCESS;
    } else if (variableParent instanceof MultiassignmentExpression) {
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

      if (foreach.getKey() == anchor || foreach.getValue() == anchor) {
        final PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(anchor, true);

        // A key or value with nothing before it falls through to the final read.
        if (prevSibling != null) {
          return (PhpTokenTypes.opBIT_AND == prevSibling.getNode().getElementType()) ? PhpAccessInstruction.Access.WRITE_REF_ACCESS : PhpAccessInstruction.Access.WRITE_ACCESS;
        }
      }
    } else if (variableParent instanceof UnaryExpression) {
      final IElementType parentType = variableParent.getNode().getElementType();

      if (parentType == PhpElementTypes.INFIX_WRITE_EXPRESSION || parentType == PhpElementTypes.POSTFIX_EXPRESSION) {
        return PhpAccessInstruction.Access.READ_WRITE_ACCESS;
      }
    } else if (variableParent instanceof ParameterList && anchor instanceof Variable) {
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
      // Only a variable argument of unset gets unset access; any other argument is a read.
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
      final IElementType parentType = variableParent.getNode().getElementType();

      if (parentType == PhpElementTypes.STATIC_STATEMENT) {
        return PhpAccessInstruction.Access.WRITE_ACCESS;
      }
    }

    // The default for any other parent, including a foreach element that is neither key nor value.
    return PhpAccessInstruction.Access.READ_ACCESS;
  }

  private static PhpFunctionDeclarationInstructionImpl createFunctionDeclarationInstruction(Function function) {
    return new PhpFunctionDeclarationInstructionImpl(function);
  }

  /**
   * The edge that skips a foreach loop: the instruction reached when the array named by the
   * second part has no elements. Walks drop the edge where the array is known to be non-empty.
   */
  public static class PhpSkippedLoopInstruction extends com.intellij.openapi.util.Pair<PhpInstruction, String> {
    /**
     * The pair's first part is the instruction before the skip, the second the array name.
     */
    public PhpSkippedLoopInstruction(PhpInstruction originalPredecessor, String arrayName) {
      super(originalPredecessor, arrayName);
    }

    public PhpInstruction getOriginalPredecessor() {
      return first;
    }

    public String getArrayName() {
      return second;
    }
  }

  /**
   * The instruction where control leaves a foreach loop over the named array.
   */
  public static class PhpForeachOutInstruction extends PhpLinearInstructionImpl {
    private final String myArrayName;

    /**
     * The array name is kept as given; its meaning comes from the code that creates and reads this
     * instruction.
     */
    public PhpForeachOutInstruction(String arrayName) {
      myArrayName = arrayName;
    }

    public String getArrayName() {
      return myArrayName;
    }
  }
}
