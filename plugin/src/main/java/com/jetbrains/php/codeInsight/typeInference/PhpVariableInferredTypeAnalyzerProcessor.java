/*
 * Infers the PHP type a named variable holds at one control-flow instruction by walking that
 * instruction's predecessors backwards with this processor. Writes, @var declarations and the
 * scope's entry point (a parameter, the class for $this, a superglobal, a file-level variable or a
 * closure's use list) supply types and end a path. Condition and switch-case instructions add
 * DFA-narrowed types keyed by the instruction that produced them, and array-element writes mark
 * that null should also read as array. getType merges the recorded type, the DFA state types and
 * the types from by-reference reads. The static inferType methods build a processor, run the
 * traversal and then follow by-reference assignments with further processors, while
 * inferTypeDfaBasedTypeStateAware applies a separate DFA type-state pass on top.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCaseConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpVariableDocDeclarationInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpBaseCaseConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInstructionWithInversedEx;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpUnaryInfixPostfixTP;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance serves one traversal: myVisited, the DFA maps and the flags only grow as
 * instructions are processed, and the static inferType methods each create a new processor for
 * each query.
 */
public class PhpVariableInferredTypeAnalyzerProcessor extends PhpTypeAnalyzerProcessor implements PhpInstructionExplicitStopListener {
  /**
   * The element at the query point; an access instruction anchored on this very element is not a
   * type source, and a condition that is exactly this element is not analyzed.
   */
  @NotNull
  private final Variable myVariable;
  /**
   * Matched with PhpLangUtil.equalsVariableNames against each instruction's name; in the
   * by-reference follow-up this is the linked variable's name, not myVariable's own.
   */
  @NotNull
  private final CharSequence myVariableName;
  /**
   * Decides the fallback at the entry point: a file gives a VARIABLE signature, a method or
   * function gives the parameter, $this or closure type.
   */
  @NotNull
  private final PhpScopeHolder myScopeHolder;
  /**
   * Holds every instruction handed to processInstruction.
   */
  private final HashSet<PhpInstruction> myVisited;
  /**
   * True only when the query starts at a read-or-read-ref access; only then can an earlier read of
   * the same name serve as a type source.
   */
  private final boolean myOriginalReadOrReadRef;
  private final PhpInstruction myOriginalInstruction;
  /**
   * Set once a write to an element of the variable ($a[...] = ...) is met on the way back; after
   * that, a null type also records array, and an untyped non-parameter at the entry point becomes
   * array.
   */
  private boolean myNullShouldBecomeArray;
  /**
   * DFA type states keyed by the condition instruction that produced them
   */
  private final Map<PhpInstructionWithInversedEx, PhpType> myComputedDFAStateTypes = new HashMap<>();
  /**
   * Condition instructions whose DFA gave no type for the variable; a computed state whose inverse
   * instruction is in here is ambiguous and gets widened with mixed.
   */
  private final Collection<PhpInstructionWithInversedEx> myNonComputedDFAStates = new HashSet<>();
  /**
   * Ranges of conditions already analyzed; a condition lying strictly inside one of them is
   * skipped, while one with an equal range is analyzed again.
   */
  private final Collection<TextRange> myProcessedConditionInstructionRanges = new HashSet<>();
  /**
   * Types gathered from by-reference reads, such as a use(&$a) of a closure; getType adds them
   * only when it found some other type.
   */
  private final PhpType myTypeFromExplicitPassByRef = new PhpType();
  /**
   * Set when this variable stands on either side of a by-reference assignment from a variable;
   * inferType then follows the linked variable.
   */
  private boolean myAssignedByRef = false;
  /**
   * addParameterType widens an untyped parameter with mixed when the traversal was cut off after a
   * type was already found.
   */
  private boolean myTraversalWasTerminated = false;
  /**
   * Set by any other read-or-read-ref of the name; it keeps the entry point from turning an
   * array-written variable into plain array.
   */
  private boolean myReadOrOreadRefAccessExists = false;

  public PhpVariableInferredTypeAnalyzerProcessor(@NotNull final Variable variable,
                                                  @NotNull final CharSequence variableName,
                                                  @NotNull final PhpScopeHolder scopeHolder,
                                                  final PhpInstruction originalInstruction) {
    myVariable = variable;
    myVariableName = variableName;
    myScopeHolder = scopeHolder;
    myVisited = new HashSet<>();
    myOriginalInstruction = originalInstruction;
    // Fixed for the processor's lifetime, since the original instruction never changes.
    myOriginalReadOrReadRef = myOriginalInstruction instanceof PhpAccessVariableInstruction &&
                              ((PhpAccessVariableInstruction)myOriginalInstruction).getAccess() instanceof PhpAccessInstruction.ReadOrReadRefAccess;
  }

  @Override
  public boolean processInstruction(PhpInstruction instruction) {
    // Recorded before the base class handles the instruction.
    myVisited.add(instruction);
    return super.processInstruction(instruction);
  }

  @Override
  public boolean processAccessVariableInstruction(final PhpAccessVariableInstruction instruction) {
    // Only other occurrences of the same name count; the query anchor itself is what is being
    // typed, so it cannot be its own source.
    if (instruction.getAnchor() != myVariable && PhpLangUtil.equalsVariableNames(myVariableName, instruction.getVariableName())) {
      final PhpPsiElement curAnchor = instruction.getAnchor();
      if (curAnchor instanceof Variable) {
        PhpAccessInstruction.Access access = instruction.getAccess();
        if (access instanceof PhpAccessInstruction.ReadOrReadRefAccess) {
          myReadOrOreadRefAccessExists = true;
        }

        // A write gives the variable's type at that point, so it normally ends the path.
        if (access.isWrite() || access.isWriteRef()) {
          // Only the left side of $a = &$b with a variable on the right sets the flag; the flag is
          // never cleared.
          if (!myAssignedByRef && access.isWriteRef() && assignmentByRef(curAnchor)) {
            myAssignedByRef = true;
          }
          final PsiElement parent = curAnchor.getParent();
          // For $i++ or $i-- the type comes from the postfix expression via PhpUnaryInfixPostfixTP
          // rather than from the anchor, and the path ends there.
          if (parent instanceof UnaryExpression && PhpPsiUtil.isOfType(parent, PhpElementTypes.POSTFIX_EXPRESSION)) {
            setType(PhpUnaryInfixPostfixTP.getType((UnaryExpression)parent));
            super.processAccessVariableInstruction(instruction);
            return false;
          }
          processAccessInstruction(instruction);

          // A compound assignment other than .= (e.g. $a += 1) returns true so traversal continues
          // past it and earlier writes also add their types; plain writes and .= end the path.
          final SelfAssignmentExpression expression = ObjectUtils.tryCast(parent, SelfAssignmentExpression.class);
          if (expression != null && expression.getOperationType() != PhpTokenTypes.opCONCAT_ASGN) {
            super.processAccessVariableInstruction(instruction);
            return true;
          }
          else {
            super.processAccessVariableInstruction(instruction);
            return false;
          }
        }
        else if (!(access instanceof PhpAccessInstruction.ReadOrReadRefAccess) && access.isReadRef() && !PhpLangUtil.isThisReference(curAnchor)) {
          // When $a is the right side of a by-reference assignment to a variable, the pair is
          // resolved later in inferType rather than typed here.
          if (isAssignedByRef(curAnchor)) {
            myAssignedByRef = true;
          }
          else {
            // Otherwise the type the closure leaves in it is collected, or mixed when there is no
            // such closure.
            myTypeFromExplicitPassByRef.add(getTypeFromReadRefAccess((Variable)curAnchor));
          }
        }
        else if (myOriginalReadOrReadRef &&
                 (access instanceof PhpAccessInstruction.ReadOrReadRefAccess || access.isRead()) &&
                 myOriginalInstruction.num() > instruction.num() &&
                 !myVisited.contains(instruction)) {
          super.processAccessVariableInstruction(instruction);
          processAccessInstruction(instruction);
          return false;
        }
      }
    }

    // Instructions for other names, the query anchor itself and unhandled accesses are left to the
    // base class and traversal goes on.
    super.processAccessVariableInstruction(instruction);
    return true;
  }

  /** A @var tag for the variable reached before any write types it from there on, and ends the path as a write does. */
  @Override
  public boolean processVariableDocDeclarationInstruction(PhpVariableDocDeclarationInstruction instruction) {
    // A @var for another name is left to the base class.
    if (!PhpLangUtil.equalsVariableNames(myVariableName, instruction.getVariableName())) return super.processVariableDocDeclarationInstruction(instruction);
    setType(instruction.getPhpDocVariable().getType());
    return false;
  }

  @Override
  public void handleExplicitTraversalTermination() {
    // Only recorded; addParameterType reads the flag when it reaches a parameter.
    myTraversalWasTerminated = true;
  }

  /**
   * Checks whether {@code curAnchor} is the left side of a by-reference assignment from another variable,
   * e.g. $a = &$b;
   */
  private static boolean assignmentByRef(final PhpPsiElement curAnchor) {
    // Looks at the nearest enclosing assignment at any depth: for $a = &$b with anchor $a it is
    // true; for $a = &$b->c it is false, since the value is not a Variable.
    final AssignmentExpression assignment = PhpPsiUtil.getParentByCondition(curAnchor, AssignmentExpression.INSTANCEOF);
    return assignment != null && PhpWorkaroundUtil.isAssignByReference(assignment) && assignment.getVariable() == curAnchor &&
           assignment.getValue() instanceof Variable;
  }

  /**
   * Falls back to mixed when the variable is not captured by a closure's use list.
   */
  private PhpType getTypeFromReadRefAccess(final Variable anchor) {
    PhpType typeFromUsedByRef = getTypeFromUsedByRef(anchor);
    if (typeFromUsedByRef != null) {
      return typeFromUsedByRef;
    }

    return PhpType.MIXED;
  }

  /**
   * The mirror of assignmentByRef: true when the anchor is the right side, as $a in $x = &$a, and
   * the left side is a variable.
   */
  private static boolean isAssignedByRef(PsiElement anchor) {
    final AssignmentExpression assignment = PhpPsiUtil.getParentByCondition(anchor, AssignmentExpression.INSTANCEOF);
    if (assignment != null) {
      if (PhpWorkaroundUtil.isAssignByReference(assignment) && assignment.getValue() == anchor) {
        return assignment.getVariable() instanceof Variable;
      }
    }

    return false;
  }

  /**
   * Read by inferType after the traversal to decide whether to follow the by-reference links.
   */
  public boolean isAssignedByRef() {
    return myAssignedByRef;
  }

  /**
   * When the element sits in its enclosing closure's use list, a new traversal from the closure's
   * exit point gives the type the closure leaves in it; returns null when no closure captures it.
   */
  private PhpType getTypeFromUsedByRef(Variable variable) {
    Function closure = PhpPsiUtil.getParentByCondition(variable, Function.INSTANCEOF);
    if (closure != null && closure.isClosure() && PhpPsiUtil.getUsedVariables(closure).contains(variable)) {
      PhpExitPointInstruction exitPoint = closure.getControlFlow().getExitPoint();
      return inferType(variable, variable.getNameCS(), myScopeHolder, exitPoint);
    }

    return null;
  }

  @Override
  public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
    // Reaching the entry point means no write ended this path, so the type comes from the scope.
    super.processEntryPointInstruction(instruction);
    // For $this, nested closures are climbed until a method or some other scope holder is reached;
    // a null scope holder also breaks the loop.
    if (PhpLangUtil.isThisReference(myVariableName)) {
      PhpScopeHolder curScopeHolder = myScopeHolder;

      while (!(curScopeHolder instanceof Method)) {
        if (curScopeHolder instanceof Function && ((Function)curScopeHolder).isClosure()) {
          final PsiElement parent = curScopeHolder.getParent();
          curScopeHolder = parent != null ? PhpPsiUtil.getScopeHolder(parent) : null;
        }
        else {
          break;
        }
      }

      if (curScopeHolder instanceof Method) {
        final PhpClass containingClass = ((Method)curScopeHolder).getContainingClass();
        if (containingClass != null) {
          setType(containingClass.getType());

          return false;
        }
      }
    }
    else if (PhpLangUtil.isSuperGlobal(myVariableName)) {
      setType(PhpType.ARRAY);
      return false;
    }

    // At file level the value can come from elsewhere, so a VARIABLE signature keyed by the name
    // is recorded; $this gets nothing there.
    if (myScopeHolder instanceof PhpFile) {
      if (!PhpLangUtil.isThisReference(myVariableName)) {
        setType(new PhpType().add(PhpTypeSignatureKey.VARIABLE.sign(myVariableName)));
      }
      return false;
    }

    if (myScopeHolder instanceof Method) {
      Method method = (Method)myScopeHolder;
      // A non-static method types $this as its class; a static method leaves $this untyped, and
      // either way the path ends here.
      if (PhpLangUtil.isThisReference(myVariableName) && !method.isStatic()) {
        final PhpClass aClass = PhpPsiUtil.getParentByCondition(method, true, PhpClass.INSTANCEOF);
        if (aClass != null && PhpLangUtil.isThisReference(myVariableName)) {
          setType(aClass.getType());
          return false;
        }
        return false;
      }

      // addParameterType returns false when a parameter matched and was typed, so there is nothing
      // left to decide.
      if (!addParameterType(method)) {
        return false;
      }
      // For a non-parameter written only through elements and never read, e.g. $a[] = 1, the type
      // is array.
      if (myNullShouldBecomeArray && !myReadOrOreadRefAccessExists) {
        setType(PhpType.ARRAY);
        return false;
      }
    }
    else if (myScopeHolder instanceof Function) {
      Function function = (Function)myScopeHolder;
      if (!addParameterType(function)) {
        return false;
      }

      if (function.isClosure()) {
        // An arrow function captures the outer scope implicitly, so the type is taken from the
        // same element's instruction in the enclosing control flow when one exists.
        if (FunctionImpl.isShortArrowFunction(function) && inferTypeFromInstructionFromOuterControlFlow(function)) {
          return false;
        }
        // a closure like "function() use($a, &$b)": $a, $b
        final Collection<? extends PhpNamedElement> variables = PhpPsiUtil.getUsedVariables(function);

        // For a variable listed in use(...), its declaration type wins.
        PhpType type = getTypeFromDeclarations(myVariableName, variables);
        if (type != null) {
          setType(type);
          return false;
        }
      }

      if (myNullShouldBecomeArray && !myReadOrOreadRefAccessExists) {
        setType(PhpType.ARRAY);
      }
    }
    return false;
  }

  private boolean addParameterType(final Function function) {
    // Parameters are matched by name; no match returns true so the caller goes on with its own
    // fallbacks.
    Parameter parameter = ContainerUtil.find(function.getParameters(), p -> PhpLangUtil.equalsParameterNames(myVariableName, p.getName()));
    if (parameter == null) {
      return true;
    }
    // The parameter counts as untyped only when it has neither a declared type nor a doc type.
    final boolean declaredTypeIsEmpty = parameter.getDeclaredType().isEmpty() && parameter.getDocType().isEmpty();
    PhpType parameterType;
    parameterType = parameter.getType();
    // An untyped parameter is widened with mixed when nothing else was found and its type equals
    // its default value's (f($p = 5) gives int, so int|mixed), or when something was found but the
    // traversal was cut off.
    if (declaredTypeIsEmpty &&
        (getType().isEmpty() && parameterTypeInferredOnlyFromDefaultValue(parameter, parameterType) || !getType().isEmpty() && myTraversalWasTerminated)) {
      parameterType = PhpType.or(parameterType, PhpType.MIXED);
    }
    setType(parameterType);
    // the parameter type has known types
    if (!parameterType.filterUnknown().isEmpty()) {
      removeAmbiguousDfaTypes();
    }

    return false;
  }

  private static boolean parameterTypeInferredOnlyFromDefaultValue(final Parameter parameter, final PhpType parameterType) {
    // An empty type never counts as inferred from the default.
    return !parameterType.isEmpty() &&
           parameterType.equals(new PhpType().add(parameter.getDefaultValue()));
  }

  private void removeAmbiguousDfaTypes() {
    // Removing keys from keySet removes the map entries: a computed state goes when its inverse
    // instruction is in myNonComputedDFAStates.
    myComputedDFAStateTypes.keySet().removeIf(key -> myNonComputedDFAStates.contains(key.getInverseInstruction()));
  }

  /**
   * Sets php type from the {@link PhpInstruction} in {@link Function#getControlFlow} of the outer control flow
   */
  private boolean inferTypeFromInstructionFromOuterControlFlow(final @NotNull Function function) {
    // Returns true only when the enclosing scope's control flow has an access instruction for
    // myVariable, and then uses the fully DFA-aware inference from there.
    PhpScopeHolder outerScopeHolder = PhpPsiUtil.getScopeHolder(function);
    if (outerScopeHolder != null) {
      PhpAccessVariableInstruction instructionInOuterControlFlow =
        outerScopeHolder.getControlFlow().getInstruction(myVariable, PhpAccessVariableInstruction.class);
      if (instructionInOuterControlFlow != null) {
        setType(PhpVariableInferredTypeAnalyzerProcessor
                  .inferTypeDfaBasedTypeStateAware(myVariable, myVariableName, outerScopeHolder,
                                                   instructionInOuterControlFlow));

        return true;
      }
    }
    return false;
  }

  @Nullable
  private static PhpType getTypeFromDeclarations(@NotNull final CharSequence variableName,
                                                 final Collection<? extends PhpNamedElement> variables) {
    // The first element whose name matches wins; null entries are skipped, and null is returned
    // when none matches.
    for (PhpNamedElement variable : variables) {
      if (variable != null && PhpLangUtil.equalsVariableNames(variableName, variable.getName())) {
        return variable.getType();
      }
    }
    return null;
  }

  @Override
  public boolean processCaseConditionInstruction(PhpCaseConditionInstruction instruction) {
    super.processCaseConditionInstruction(instruction);
    final PsiElement argument = instruction.getSwitchArgument();

    // Cases are analyzed for switch($a) on this variable and for switch(true), where each case
    // argument is itself a condition.
    if (argument instanceof Variable && PhpLangUtil.equalsVariableNames(((Variable)argument).getName(), myVariableName) || PhpLangUtil.isTrue(argument)) {
      return performDataFlowAnalyze(instruction.getCaseArgument(), instruction.getResult(),
                                    (PhpBaseCaseConditionInstructionImpl)instruction);
    }
    return true;
  }

  @Override
  public boolean processConditionInstruction(PhpConditionInstruction instruction) {
    super.processConditionInstruction(instruction);
    final PsiElement condition = instruction.getCondition();
    if (condition == null) {
      return true;
    }
    final TextRange range = condition.getTextRange();
    // A condition that is exactly the query anchor is not analyzed, nor is one nested strictly
    // inside an already analyzed condition; the range is recorded only when the analysis runs.
    if (condition != myVariable &&
        !myProcessedConditionInstructionRanges.stream().anyMatch(t -> !t.equals(range) && t.contains(range))) {
      myProcessedConditionInstructionRanges.add(condition.getTextRange());
      return performDataFlowAnalyze(condition, instruction.getResult(), (PhpConditionInstructionImpl)instruction);
    }
    return true;
  }

  private boolean performDataFlowAnalyze(final @Nullable PsiElement condition,
                                         final boolean result,
                                         final @NotNull PhpInstructionWithInversedEx instruction) {
    // A new analyzer runs for each condition, and its result is keyed by variable name.
    PhpVariableTypeDFAnalyzer analyzer = new PhpVariableTypeDFAnalyzer(myVariableName);
    Map<CharSequence, PhpType> typeMap = analyzer.performDFA(condition, result);
    if (typeMap.containsKey(myVariableName)) {
      final PhpType type = typeMap.get(myVariableName);
      if (!type.isEmpty()) {
        // Types from several analyses of the same instruction accumulate in one entry.
        myComputedDFAStateTypes.computeIfAbsent(instruction, i -> new PhpType()).add(type);
      }
      //If complete type computed, we should stop the search
      return !analyzer.completeTypeComputed();
    }
    else {
      // When the name is absent, the instruction is remembered so its inverse state counts as
      // ambiguous, and traversal goes on.
      myNonComputedDFAStates.add(instruction);
      return true;
    }
  }

  @Override
  public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
    super.processArrayAccessInstruction(instruction);
    // Writes such as $a[1][2] = x count for $a through the base name.
    if (PhpLangUtil.equalsVariableNames(myVariableName, getBaseVariableName(instruction))) {
      if (instruction.getAccess().isWrite()) {
        myNullShouldBecomeArray = true;
      }
    }
    return true;
  }

  /**
   * returns Variable's name or first upper variable's name in arrays
   * e.g. $tmp[4][3][1] => "tmp"
   */
  public static CharSequence getBaseVariableName(PhpArrayAccessInstruction instruction) {
    CharSequence variableName = instruction.getVariableName();
    if (variableName != null) {
      return variableName;
    }
    // Without a direct name, the anchor expression is unwrapped down to its base variable.
    return getBaseVariableName(instruction.getAnchor());

  }

  /**
   * Recurses through each ArrayAccessExpression's value until a Variable; any other base, such as
   * $o->f[1], gives null.
   */
  private static CharSequence getBaseVariableName(PsiElement element) {
    if (element instanceof Variable) {
      return ((Variable)element).getName();
    }
    if (element instanceof ArrayAccessExpression){
      return getBaseVariableName(((ArrayAccessExpression)element).getValue());
    }
    return null;
  }

  @SuppressWarnings("NullableProblems")
  @NotNull
  @Override
  public PhpType getType() {
    // By-reference read types join only a non-empty result, so an empty result still means nothing
    // was found; int with by-ref mixed gives int|mixed.
    PhpType type = getTypeAmbiguousDfaStatesAware();
    if (!type.isEmpty()) {
      return PhpType.or(type, myTypeFromExplicitPassByRef);
    }
    return type;
  }

  @NotNull
  private PhpType getTypeAmbiguousDfaStatesAware() {
    PhpType type = super.getType();
    if (myComputedDFAStateTypes.isEmpty()) {
      return type;
    }

    // Copied into a new PhpType so adding DFA types leaves the base class's type unchanged.
    type = new PhpType().add(type);

    // Each DFA state is added, widened with mixed when its inverse instruction gave no type: a
    // state of Foo whose inverse is non-computed adds Foo|mixed.
    myComputedDFAStateTypes.entrySet().stream()
      .map(e -> myNonComputedDFAStates.contains(e.getKey().getInverseInstruction()) ?
                PhpType.or(PhpType.MIXED, e.getValue()) :
                e.getValue())
      .forEach(type::add);

    return type;
  }

  @Override
  protected boolean processAccessInstruction(@NotNull PhpAccessInstruction accessInstruction) {
    // Only typed anchors give a type; in every case the path ends here.
    final PhpPsiElement curAnchor = accessInstruction.getAnchor();
    if (curAnchor instanceof PhpTypedElement) {
      PhpType type = getType(curAnchor);
      // A value of unknown type (an untyped parameter) may be any value on this path.
      if (type.isEmpty()) type = PhpType.MIXED;
      // When an element write was seen later and the value may be null, array is recorded in
      // addition to the null-filtered type.
      if (myNullShouldBecomeArray && PhpType.intersects(PhpType.NULL, type)) {
        setType(type.filter(PhpType.NULL));
        setType(PhpType.ARRAY);
      }
      else {
        setType(type);
      }
    }
    return false;
  }

  /**
   * Returns the type of {@code variable} at {@code instruction}, traversing the control flow predecessors,
   * then applies the DFA-based type states unless the variable is $this.
   *
   * @param variable the variable
   * @param variableName name of the variable
   * @param scopeHolder scope holder of the instruction
   * @param instruction instruction, from which we start traversal
   * @see PhpControlFlowUtil#processPredecessors
   */
  @NotNull
  public static PhpType inferTypeDfaBasedTypeStateAware(Variable variable,
                                                        CharSequence variableName,
                                                        PhpScopeHolder scopeHolder,
                                                        PhpAccessVariableInstruction instruction) {
    // The DFA type-state pass is skipped for $this, whose type the class already fixes.
    PhpType type = inferType(variable, variableName, scopeHolder, instruction);
    if (PhpLangUtil.isThisReference(variable)) {
      return type;
    }
    return processDfaBasedTypeState(variable, variableName, instruction, type);
  }

  /** Runs the given processor back from the instruction and gives the type it inferred. */
  public static @NotNull PhpType inferType(@NotNull PhpVariableInferredTypeAnalyzerProcessor processor, Variable variable,
                                           CharSequence variableName, PhpScopeHolder scopeHolder, PhpInstruction originalInstruction) {
    // Unlike the protected overload, the by-reference links are not followed here.
    PhpControlFlowUtil.processPredecessors(originalInstruction, false, processor);
    return processor.getType();
  }

  @NotNull
  protected static PhpType inferType(final Variable variable,
                                     final CharSequence variableName,
                                     final PhpScopeHolder scopeHolder,
                                     final PhpInstruction originalInstruction) {
    PhpVariableInferredTypeAnalyzerProcessor processor =
      new PhpVariableInferredTypeAnalyzerProcessor(variable, variableName, scopeHolder, originalInstruction);
    // First pass: the direct type of the variable along all backward paths.
    PhpControlFlowUtil.processPredecessors(originalInstruction, false, processor);
    PhpType variableType = processor.getType();
    // For a variable in a $a = &$b pair, each by-reference instruction found before the query
    // point is resolved by its own traversal.
    if (processor.isAssignedByRef()) {
      PhpType assignedByRefTypes = new PhpType();
      Collection<PhpAccessVariableInstruction> instructions = getByRefAssignedVariablesInstructions(variable, originalInstruction);
      if (!instructions.isEmpty()) {
        // Shared flag that any per-instruction traversal sets when it reaches the by-reference
        // instruction itself.
        Ref<Boolean> ambiguousType = new Ref<>(Boolean.FALSE);
        final List<PhpType> typesFromIndirectByRefAssignment =
          instructions.stream().map(variablesInstruction -> inferTypeFromByRefIndirectAssignment(variableName, scopeHolder,
                                                                                                 originalInstruction,
                                                                                                 variableType,
                                                                                                 variablesInstruction,
                                                                                                 ambiguousType))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        typesFromIndirectByRefAssignment.forEach(assignedByRefTypes::add);
        // When some path reached the by-reference instruction itself, the direct type stays
        // alongside the linked types; otherwise the linked types replace it.
        if (!typesFromIndirectByRefAssignment.isEmpty()) {
          if (ambiguousType.get()) {
            return PhpType.or(variableType, assignedByRefTypes);
          }
          return assignedByRefTypes;
        }
      }
    }

    return variableType;
  }

  private static PhpType inferTypeFromByRefIndirectAssignment(final CharSequence variableName, final PhpScopeHolder scopeHolder,
                                                              final PhpInstruction originalInstruction, final PhpType variableType,
                                                              final PhpAccessVariableInstruction writeByRefInstruction,
                                                              final Ref<Boolean> ambiguousType) {
    // Anchors that are not variables give an empty type.
    Variable v = ObjectUtils.tryCast(writeByRefInstruction.getAnchor(), Variable.class);
    if (v == null) {
      return PhpType.EMPTY;
    }
    //In the instruction the name of the variable which was assigned to the variable by reference
    CharSequence variableNameLinkedByRef = PhpLangUtil.equalsVariableNames(writeByRefInstruction.getVariableName(), variableName) ?
                        getAssignedVariableName(writeByRefInstruction) :
                        writeByRefInstruction.getVariableName();

    if (variableNameLinkedByRef == null) {
      return PhpType.EMPTY;
    }

    PhpVariableInferredTypeAnalyzerProcessor p =
      new PhpVariableInferredTypeAnalyzerProcessor(v, variableNameLinkedByRef, scopeHolder, originalInstruction) {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        // Instructions numbered at or below the by-reference write end the path; reaching exactly
        // that instruction marks the result ambiguous.
        if (instruction.num() <= writeByRefInstruction.num()) {
          if (instruction.num() == writeByRefInstruction.num()) {
            //we stopped at this instruction. so this should be reprocessed in the extended search
            ambiguousType.set(Boolean.TRUE);
          }
          return false;
        }
        //we were at this instruction and the variable wasn't assigned by reference
        if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variableName)) {
          setType(variableType);
          return false;
        }

        return super.processAccessVariableInstruction(instruction);
      }
    };

    // The walk starts from the original query point, not from the by-reference instruction.
    PhpControlFlowUtil.processPredecessors(originalInstruction, false, p);
    return p.getType();
  }

  @Nullable
  private static CharSequence getAssignedVariableName(final PhpAccessVariableInstruction instruction) {
    // The assigned value is read through the implementation class; a non-variable value gives
    // null.
    Variable assignedVariable = ObjectUtils.tryCast(((PhpAccessVariableInstructionImpl)instruction).getAssignedValue(), Variable.class);
    return assignedVariable != null ? assignedVariable.getNameCS() : null;
  }

  private static Collection<PhpAccessVariableInstruction> getByRefAssignedVariablesInstructions(final Variable variable,
                                                                                                final PhpInstruction instruction) {
    final String variableName = variable.getName();
    final Collection<PhpAccessVariableInstruction> res = new HashSet<>();
    // Each backward path stops at its nearest write to the name; only writes of the form $name =
    // &$var are collected.
    PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction i) {
        final PhpAccessInstruction.Access access = i.getAccess();
        if (access.isWrite() || access.isWriteRef()) {
          if (PhpLangUtil.equalsVariableNames(i.getVariableName(), variableName)) {
            if (assignmentByRef(i.getAnchor())) {
              res.add(i);
            }
            return false;
          }
          else if (access.isWriteRef()) {
            Variable assignedValue = ObjectUtils.tryCast(((PhpAccessVariableInstructionImpl)i).getAssignedValue(), Variable.class);
            if (assignedValue != null && PhpLangUtil.equalsVariableNames(assignedValue.getName(), variableName)) {
              res.add(i);
              return false;
            }
          }
        }
        return super.processAccessVariableInstruction(i);
      }
    });
    return res;
  }

  @NotNull
  private static PhpType processDfaBasedTypeState(Variable variable,
                                                  CharSequence variableName,
                                                  PhpAccessVariableInstruction instruction,
                                                  PhpType type) {
    // The state processor is created with its last argument false.
    PhpDfaBasedTypeStateInferredAnalyzerProcessor dfaStateProcessor =
      new PhpDfaBasedTypeStateInferredAnalyzerProcessor(variableName, variable, false);
    PhpControlFlowUtil.processPredecessors(instruction, false, dfaStateProcessor);
    // The collected type states are applied to the already inferred type.
    return dfaStateProcessor.apply(type);
  }

  /** True when the element declares no type of its own: neither a type declaration nor a doc type. */
  public static boolean isDeclaredTypeEmpty(@NotNull PhpNamedElement element) {
    // Only fields and parameters have a declared type; any other element is judged by its doc type
    // alone.
    PhpType declared = element instanceof Field ? ((Field)element).getDeclaredType()
                       : element instanceof Parameter ? ((Parameter)element).getDeclaredType() : PhpType.EMPTY;
    return declared.isEmpty() && element.getDocType().isEmpty();
  }

  /** The type an access instruction's anchor gives; subclasses may compute it another way. */
  protected PhpType getType(PhpPsiElement curAnchor) {
    // The default reads the type from PhpTypeInfo.
    return PhpTypeInfo.getType(curAnchor);
  }

  /**
   * processDfaBasedTypeState from any instruction of the variable's flow, the DFA processor told whether the variable
   * is global; the instructions passed last are not needed here.
   */
  public static PhpType processDfaBasedTypeState(Variable variable, CharSequence variableName, PhpInstruction instruction,
                                                 PhpType type, boolean global, java.util.Set<?> instructions) {
    // Same pass as the private overload, with the caller's global flag passed to the state
    // processor.
    PhpDfaBasedTypeStateInferredAnalyzerProcessor dfaStateProcessor =
      new PhpDfaBasedTypeStateInferredAnalyzerProcessor(variableName, variable, global);
    PhpControlFlowUtil.processPredecessors(instruction, false, dfaStateProcessor);
    return dfaStateProcessor.apply(type);
  }
}
