/*
 * Walks backwards from a use of a variable to find the type state it had earlier, drawing on three
 * sources. At a function entry point it uses a matching parameter's declared type and null
 * default. At a modifying access it uses the assigned value or, for a catch variable, the caught
 * exception types, and otherwise falls back to an UNKNOWN state. At a method call on the variable
 * it uses a not-null, not-false state, combined with any state found before that call. Nested
 * processors created for inner ranges share the variable name, current state and global flag. The
 * processor made for a method-call lookup has method-call seeking turned off.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.variable;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpAmbiguousCompositeTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpCompositeTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpConditionAlreadyCheckedInspection;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPreviousVariableDfaAnalyzerProcessor extends PhpPreviousDfaAnalyzerProcessor {
  /**
   * Zero-length arrays that only give toArray its element type.
   */
  private static final PhpDfaBasedTypeState[] EMPTY_ARRAY = new PhpDfaBasedTypeState[0];
  private static final PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker[] NOT_NULL_EMPTY_ARRAY =
    new PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker[0];

  /**
   * True for processors made through the public createProcessor override. False only for the
   * processor that processPhpCallInstruction uses to look behind a method call, so that lookup
   * does not apply the method-call rule again.
   */
  private final boolean mySeekNotNullByMethodCallState;

  public PhpPreviousVariableDfaAnalyzerProcessor(CharSequence variableName,
                                                 boolean stopOnNegations,
                                                 TextRange outerTextRange,
                                                 PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                 boolean seekNotNullByMethodCallState, boolean global) {
    // The variable name serves both as the tracked name and, as a String, as the argument name.
    super(variableName, variableName.toString(), stopOnNegations, outerTextRange,
          null, currentState, global);
    mySeekNotNullByMethodCallState = seekNotNullByMethodCallState;
  }

  @Override
  public boolean sameElement(@Nullable PsiElement element) {
    return element instanceof Variable && sameVariableName(((Variable)element).getName());
  }

  @Override
  protected PhpPreviousDfaAnalyzerProcessor createProcessor(TextRange outerRange) {
    // Nested processors for inner ranges always keep method-call seeking on.
    return createProcessor(outerRange, true);
  }

  @NotNull
  private PhpPreviousVariableDfaAnalyzerProcessor createProcessor(TextRange outerRange, boolean seekNotNullByMethodCallState) {
    return new PhpPreviousVariableDfaAnalyzerProcessor(myVariableName, myStopOnNegations, outerRange, myCurrentState,
                                                       seekNotNullByMethodCallState, myGlobal);
  }

  @Override
  public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
    PsiElement scopeHolder = instruction.getAnchor();
    if (scopeHolder instanceof Function) {
      // Only applies when the scope is a function that declares a parameter with the tracked name,
      // for example $s in function f(int $s).
      Parameter parameter = PhpConditionAlreadyCheckedInspection.findParameterByName((Function)scopeHolder, myVariableName);
      if (parameter != null) {
        PhpType declaredType = parameter.getDeclaredType().global(parameter.getProject());
        // An ambiguous declared type yields no parameter state, and the walk continues in super.
        if (!declaredType.isAmbiguous()) {
          // Each declared type becomes a state, and a default value adds at most one more.
          // distinct removes repeats, such as a NULL state that comes both from a nullable type
          // and from a null default.
          PhpDfaBasedTypeState[] states = StreamEx.of(declaredType.getTypes())
            .map(PhpPreviousVariableDfaAnalyzerProcessor::createStateFromType)
            .append(defaultValueStates(parameter))
            .distinct()
            .toArray(EMPTY_ARRAY);
          // a null entry means some declared type or default value could not be mapped to a state
          if (ArrayUtil.indexOf(states, null) < 0) {
            // One state is used as is. Several mean the parameter may hold any of them, so they
            // are wrapped in an ambiguous composite.
            PhpDfaBasedTypeState state = states.length == 1 ? states[0] : new PhpAmbiguousCompositeTypeState(states);
            // The state is registered over the parameter's text range, anchored at the entry point
            // instruction.
            registerState(instruction, parameter.getTextRange(),
                          new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(myVariableName, state, instruction));
            return false;
          }
        }
      }
    }
    return super.processEntryPointInstruction(instruction);
  }

  @NotNull
  private static Stream<PhpDfaBasedTypeState> defaultValueStates(Parameter parameter) {
    // A parameter without a default adds no states. A literal null default adds the NULL state.
    // Any other default, such as 0, adds a null element, which makes processEntryPointInstruction
    // skip the parameter and defer to super.
    PsiElement defaultValue = parameter.getDefaultValue();
    if (defaultValue == null) {
      return Stream.empty();
    }
    return Stream.of(PhpLangUtil.isNull(defaultValue) ? createStateFromType("\\null") : null);
  }

  @Nullable
  private static PhpDfaBasedTypeState createStateFromType(String type) {
    // A null type maps to NULL. Non-extendable primitives, arrays and plural types map to
    // primitive-checker states: one checker is returned directly, several are wrapped in a
    // composite, and none gives null, meaning the type cannot be used. Every other type name
    // becomes an instanceof state on that name.
    if (PhpType.isNull(type)) {
      return PhpDfaBasedTypeState.NULL;
    }
    else if (PhpType.isNotExtendablePrimitiveType(type) || PhpType.isArray(type) || PhpType.isPluralType(type)) {
      List<PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker> states = ContainerUtil
        .map(PhpTypeConditionDFAnalyzer.getPrimitiveTypeCheckerTypeFromName(new PhpType().add(type)),
             PhpDfaBaseStateConditionDFAnalyzer::createNotNullByPrimitiveTypeCheckerState);
      if (!states.isEmpty()) {
        return states.size() == 1 ? states.get(0) : new PhpCompositeTypeState(states.toArray(NOT_NULL_EMPTY_ARRAY));
      }
      return null;
    }
    else {
      return new PhpDfaDelegateBasedTypeState.PhpInstanceofTypeState(type);
    }
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    // The generic handling runs first, and if it stops processing, nothing else is done here.
    if (!super.processInstruction(instruction)) {
      return false;
    }
    PhpAccessInstruction.Access access = instruction.getAccess();
    // Only writes to the tracked variable count; reads and other variables let the walk continue.
    if (sameVariableName(instruction.getVariableName()) && PhpConditionAlreadyCheckedInspection.isModifyingAccess(access, myGlobal)) {
      // The cast assumes the instance is PhpAccessVariableInstructionImpl, which is the type that
      // exposes the assigned value.
      PsiElement value = ((PhpAccessVariableInstructionImpl)instruction).getAssignedValue();
      if (registerStateFromAssignedValue(instruction, value, instruction.getAnchor())) {
        return false;
      }
      // Checked after the assigned value. A catch variable such as $e in catch (A $e) gets its
      // state from the caught types.
      if (registerStateFromExceptionCatch(instruction)) {
        return false;
      }

      // The write was not understood, so the variable is marked UNKNOWN here. This stops older
      // facts, which the write overwrote, from being reused.
      setState(new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState>(instruction.getVariableName(),
                                                                                                         PhpDfaBasedTypeState.UNKNOWN,
                                                                                                         instruction));
      return false;
    }
    return true;
  }

  private boolean registerStateFromExceptionCatch(PhpAccessVariableInstruction instruction) {
    PsiElement parent = instruction.getAnchor().getParent();
    // Only applies when the written variable is the one declared by a catch clause.
    if (parent instanceof Catch) {
      List<PhpDfaDelegateBasedTypeState.PhpInstanceofTypeState> instanceofStates =
        ContainerUtil.map(((Catch)parent).getExceptionTypes(),
                          exceptionType -> PhpDfaBaseStateConditionDFAnalyzer.getInstanceofTypeState(exceptionType)
        );
      if (!instanceofStates.isEmpty()) {
        // A multi-catch such as catch (A | B $e) gives two instanceof states, so $e may be either
        // and they form an ambiguous composite.
        PhpDfaBasedTypeState state = instanceofStates.size() == 1 ? instanceofStates.get(0) : new PhpAmbiguousCompositeTypeState(
          instanceofStates.toArray(EMPTY_ARRAY));
        // exceptions caught by earlier catch clauses cannot reach this one
        PhpPreviousDfaBaseStateConditionDFAnalyzer.PhpNotInstanceofTypeState[] previousStates =
          StreamEx.of(getExceptionsFromPreviousCatches((Catch)parent))
            .map(PhpDfaBaseStateConditionDFAnalyzer::getInstanceofTypeState)
            .map(PhpPreviousDfaBaseStateConditionDFAnalyzer.PhpNotInstanceofTypeState::new)
            .toArray(PhpPreviousDfaBaseStateConditionDFAnalyzer.PhpNotInstanceofTypeState.class);
        if (previousStates.length > 0) {
          // For catch (A $a) {} catch (B $e), the state of $e combines instanceof B with
          // not-instanceof A.
          state = new PhpCompositeTypeState(state, new PhpCompositeTypeState(previousStates));
        }
        PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> variableState =
          new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(instruction.getVariableName(), state, instruction);
        // The state is registered with an empty text range rather than the range of the catch
        // clause.
        registerState(instruction, TextRange.EMPTY_RANGE, variableState);
        return true;
      }
    }
    return false;
  }

  private static Collection<ClassReference> getExceptionsFromPreviousCatches(Catch aCatch) {
    Collection<ClassReference> res = new ArrayList<>();
    Catch prevCatch = aCatch;
    // Collects exception types from each directly preceding sibling that is a Catch, ignoring
    // whitespace. It stops at the first sibling that is not a catch, so only the catch chain of
    // the same try statement is gathered.
    while ((prevCatch = ObjectUtils.tryCast(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(prevCatch, true), Catch.class)) != null) {
      res.addAll(prevCatch.getExceptionTypes());
    }
    return res;
  }

  @NotNull
  @Override
  protected PhpPreviousDfaBaseStateConditionDFAnalyzer createAnalyzer(boolean stopOnNegations) {
    // Binary-expression reversal is always off for backward lookups, as in the function variant.
    return new PhpDfaBasedVariableAnalyzerProcessor.PhpVariableDfaBaseStateConditionDFAnalyzer(myVariableName, myGlobal, stopOnNegations,
                                                                                               false);
  }

  @Override
  public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
    // Only runs while method-call seeking is on and the call is outside a range marked to be
    // skipped.
    if (mySeekNotNullByMethodCallState && !isInnerRangeToSkip(instruction)) {
      MethodReference methodCall = ObjectUtils.tryCast(instruction.getFunctionReference(), MethodReference.class);
      // Matches calls of the form $obj->foo() whose object expression is the tracked variable
      // itself.
      Variable variable = methodCall != null ? ObjectUtils.tryCast(methodCall.getClassReference(), Variable.class) : null;
      if (variable != null && sameElement(variable)) {
        // The parent search stops at the enclosing Statement. A call under the silence operator,
        // as in @$obj->foo(), proves nothing about $obj, so it is ignored.
        boolean insideSilenceOperator =
          PhpPsiUtil.getParentByCondition(methodCall, true, candidate -> PhpConditionAlreadyCheckedInspection.isSilenceOperator(candidate),
                                          Statement.INSTANCEOF) != null;
        if (!insideSilenceOperator) {
          TextRange range = methodCall.getTextRange();
          PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> stateFromPreviousInstruction =
            getStateFromPreviousInstruction(instruction, createProcessor(range, false));
          if (stateFromPreviousInstruction != null &&
              registerStateFromPreviousInstruction(instruction, range, stateFromPreviousInstruction)) {
            // When an earlier state was registered, the last instruction moves back to that
            // earlier state's instruction. The call's range then stores the earlier state composed
            // with the not-null, not-false fact.
            myLastDfaInstruction = stateFromPreviousInstruction.getInstruction();
            myProcessedRanges.put(range, composeStates(range, createNotNullByMethodCallState(instruction, variable)));
          }
          else {
            // With no usable earlier state, the call's range holds only the not-null, not-false
            // fact.
            registerState(instruction, range, createNotNullByMethodCallState(instruction, variable));
          }
          return false;
        }
      }
      return super.processPhpCallInstruction(instruction);
    }
    return super.processPhpCallInstruction(instruction);
  }

  // a successful method call on the variable means it was neither null nor false
  @NotNull
  private static PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> createNotNullByMethodCallState(PhpCallInstruction instruction,
                                                                                                                                      Variable variable) {
    return new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(variable.getName(),
                                                                                 PhpDfaDelegateBasedTypeState.NOT_FALSE_NOT_NULL,
                                                                                 instruction);
  }
}
