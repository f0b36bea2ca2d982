/*
 * Computes, for each PHP function, how purely it behaves and stores one of three purity levels in
 * an index. getDataFromAST first marks some functions not pure outright: those with a pure
 * attribute, doc-declared methods and abstract methods. For the rest it walks the function's
 * control flow from its entry point. Side effects, reference parameters, captured reads and
 * unknown calls make the result not pure, while static fields or calls that are pure only in the
 * flagged mode make it global. getPurity reads the stored value back and resolves doc-declared
 * methods through the class's magic call handlers.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.DataExternalizer;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConstructorCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.codeSmell.PhpParameterByRefIsNotUsedAsReferenceInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpTriviallyPureFunctionsIndex extends PhpCustomFunctionIndex<PhpTriviallyPureFunctionsIndex.PurityType> {
  private static final int[] EMPTY = new int[0];

  /**
   * Declaration order is part of the contract: the externalizer stores ordinals, and getPurity
   * treats the largest ordinal as the least pure, so PURE_LOCAL (0) < PURE_GLOBAL (1) < NOT_PURE
   * (2).
   */
  public enum PurityType {
    PURE_LOCAL,
    PURE_GLOBAL,
    NOT_PURE
  }

  @Override
  protected DataExternalizer<PurityType> getExternalizer() {
    return PurityTypeDataExternalizer.INSTANCE;
  }

  private static class PurityTypeDataExternalizer implements DataExternalizer<PurityType> {
    private static final PurityTypeDataExternalizer INSTANCE = new PurityTypeDataExternalizer();

    @Override
    public void save(@NotNull DataOutput out, PurityType value) throws IOException {
      out.writeInt(value.ordinal());
    }

    @Override
    public PurityType read(@NotNull DataInput in) throws IOException {
      // The stored int is used directly as an index into values(), so it must lie between 0 and 2.
      return PurityType.values()[in.readInt()];
    }
  }

  @Override
  protected @Nullable PurityType getDataFromAST(@NotNull Function function) {
    // These functions are stored as NOT_PURE without any control-flow analysis.
    if (cannotBeTriviallyPure(function)) return PurityType.NOT_PURE;

    Ref<Boolean> nonTrivial = new Ref<>(false);
    PurityType type = getPurityType(function, nonTrivial, false);
    // The walk runs in local mode (global is false). nonTrivial is set by a non-standard call or
    // constructor, and it overrides whatever level the walk returned.
    return nonTrivial.get() ? PurityType.NOT_PURE : type;
  }

  public static boolean cannotBeTriviallyPure(Function function) {
    return PhpSideEffectDetector.hasPureAttribute(function) ||
           function instanceof PhpDocMethod ||
           (function instanceof Method && ((Method)function).isAbstract());
  }

  /**
   * Starts the empty flag as true and turns on the callable-parameter check, which the other
   * public overload leaves off.
   */
  public static PurityType getPurityType(Function function, Ref<@NotNull Boolean> nonTrivial, boolean global) {
    return getPurityType(function, nonTrivial, new Ref<>(true), global, true);
  }

  private static boolean hasCallableParameterType(@NotNull Parameter parameter) {
    if (PhpType.intersects(parameter.getDeclaredType(), PhpType.CALLABLE)) {
      return true;
    }

    if (parameter.getDocComment() == null) {
      return false;
    }

    return PhpType.intersects(parameter.getDocType(), PhpType.CALLABLE);
  }

  /**
   * The caller supplies the empty flag and can read it after the call; this overload skips the
   * callable-parameter check.
   */
  public static PurityType getPurityType(Function function, Ref<Boolean> nonTrivial, Ref<@NotNull Boolean> empty, boolean global) {
    return getPurityType(function, nonTrivial, empty, global, false);
  }

  /**
   * nonTrivial is only written here and never changes the returned value; callers decide what it
   * means.
   */
  private static PurityType getPurityType(Function function, Ref<Boolean> nonTrivial, Ref<@NotNull Boolean> empty, boolean global,
                                          boolean checkCallableParameterTypes) {
    if (function.isClosure()) {
      // a closure that reads captured variables is not pure
      Collection<Variable> usedVariables = PhpControlFlowBuilder.getUsedVariables(function, (PhpScopeHolder)PhpPsiUtil.getParentByCondition(function, PhpScopeHolder.INSTANCE_OF));
      if (ContainerUtil.exists(usedVariables, PhpWorkaroundUtil::isReadReference)) return PurityType.NOT_PURE;
    }

    Parameter[] parameters = function.getParameters();
    // Finds the parameters declared by reference.
    Collection<Parameter> parameterRefsByName = PhpParameterByRefIsNotUsedAsReferenceInspection.getParametersByRefNames(parameters, EMPTY);
    // In local mode any by-reference parameter makes the function not pure. In global mode only a
    // by-reference parameter that is actually used as a reference does.
    if (!parameterRefsByName.isEmpty()) {
      if (!global || ContainerUtil.exists(parameterRefsByName,
                                          parameter -> !PhpParameterByRefIsNotUsedAsReferenceInspection.isUnusedAsRefParameter(function, parameter))) {
        return PurityType.NOT_PURE;
      }
    }


    Ref<Boolean> canContainSideEffect = new Ref<>(false);

    PhpControlFlow flow = function.getControlFlow();
    // A function with no control-flow instructions is treated as not pure.
    if (flow.getInstructions().length == 0) return PurityType.NOT_PURE;

    // Becomes true when the walk meets a static field access or a call that is standard-pure only
    // with the flag set; it turns a pure result into PURE_GLOBAL.
    Ref<@NotNull Boolean> globalPure = new Ref<>(false);
    PhpSideEffectDetector.SideEffectAnalysisContext context = new PhpSideEffectDetector.SideEffectAnalysisContext();
    PhpControlFlowUtil.processSuccessors(flow.getEntryPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
        FunctionReference reference = instruction.getFunctionReference();
        // For example, a call that passes the check with the flag set but fails without it marks
        // the function global-pure. A call that fails both checks marks it non-trivial.
        if (!PhpCodeInsightUtil.isStdPureFunction(reference, true)) {
          nonTrivial.set(true);
        }
        else if (!PhpCodeInsightUtil.isStdPureFunction(reference, false)) {
          globalPure.set(true);
        }
        return super.processPhpCallInstruction(instruction);
      }

      @Override
      public boolean processAccessFieldInObjectContextInstruction(PhpAccessFieldInObjectContextInstruction instruction) {
        FieldReference fieldReference = instruction.getFieldReference();
        if (fieldReference != null && fieldReference.isStatic()) {
          globalPure.set(true);
        }
        return super.processAccessFieldInObjectContextInstruction(instruction);
      }

      @Override
      public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
        FieldReference fieldReference = instruction.getFieldReference();
        if (fieldReference != null && fieldReference.isStatic()) {
          globalPure.set(true);
        }
        return super.processAccessFieldByVariableInstruction(instruction);
      }

      @Override
      public boolean processConstructorCallInstruction(PhpConstructorCallInstruction instruction) {
        NewExpression newExpression = instruction.getNewExpression();
        if (!PhpCodeInsightUtil.isStdPureConstructor(newExpression)) {
          nonTrivial.set(true);
        }
        return super.processConstructorCallInstruction(instruction);
      }


      @Override
      public boolean processInstruction(PhpInstruction instruction) {
        PsiElement anchor = instruction.getAnchor();
        // Instructions without an anchor are skipped and do not clear the empty flag.
        if (anchor == null) {
          return true;
        }

        // The flag stays true only while every anchored instruction lies in a parameter default
        // value or in an attribute reached before any enclosing statement. The first other anchor
        // clears it.
        if (empty.get()) {
          boolean isInAnchorsHandledElements = PhpPsiUtil.isOfType(anchor.getParent(), PhpElementTypes.PARAMETER_DEFAULT_VALUE) ||
                                               PhpPsiUtil.getParentByCondition(anchor, false, PhpAttribute.class::isInstance, Statement.INSTANCEOF) != null;
          if (!isInAnchorsHandledElements) {
            empty.set(false);
          }
        }
        // Returning false stops the walk at the first side effect; later instructions are not
        // visited.
        if (PhpSideEffectDetector.canContainSideEffect(anchor, global, false, true, context)) {
          canContainSideEffect.set(true);
          return false;
        }
        return true;
      }

      @Override
      public boolean processExitPointInstruction(PhpExitPointInstruction instruction) {
        // Exit points are accepted without any side-effect check.
        return true;
      }
    });
    // Runs only when the walk found nothing, so an arrow function's expression body gets its own
    // side-effect check with the same context.
    if (!canContainSideEffect.get() && function.isClosure() && FunctionImpl.isShortArrowFunction(function)) {
      // the body of a short arrow function is checked separately
      if (PhpSideEffectDetector.canContainSideEffect(FunctionImpl.getShortArrowFunctionArgument(function), global, false, true, context)) {
        canContainSideEffect.set(true);
      }
    }
    // A function that has only default-value or attribute instructions is therefore not pure.
    if (empty.get() || canContainSideEffect.get()) return PurityType.NOT_PURE;
    // Only the three-argument entry point gets here; a parameter whose declared or doc type may be
    // callable makes the function not pure.
    if (checkCallableParameterTypes && ContainerUtil.exists(parameters, PhpTriviallyPureFunctionsIndex::hasCallableParameterType)) {
      return PurityType.NOT_PURE;
    }

    return globalPure.get() ? PurityType.PURE_GLOBAL : PurityType.PURE_LOCAL;
  }

  public static @NotNull PurityType getPurity(@NotNull Function function) {
    // A doc-declared method has no body of its own, so its purity is taken from the class's __call
    // and __callStatic.
    Collection<Function> functions = function instanceof PhpDocMethod
                                     ? getMagicCallMethods(((PhpDocMethod)function).getContainingClass())
                                     : Collections.singleton(function);
    // Missing index data counts as NOT_PURE, and the largest ordinal wins. For example, __call
    // PURE_LOCAL with __callStatic PURE_GLOBAL gives PURE_GLOBAL. An empty collection gives
    // NOT_PURE.
    return functions.stream()
             .map(f -> ObjectUtils.notNull(getData(f, PhpTriviallyPureFunctionsIndex.class), PurityType.NOT_PURE))
             .max(Comparator.comparingInt(Enum::ordinal))
             .orElse(PurityType.NOT_PURE);
  }

  private static Collection<Function> getMagicCallMethods(@Nullable PhpClass aClass) {
    // A missing class yields no handlers, which getPurity turns into NOT_PURE.
    if (aClass == null) return Collections.emptyList();
    Collection<Function> list = new ArrayList<>();
    ContainerUtil.addIfNotNull(list, aClass.findMethodByName("__call"));
    ContainerUtil.addIfNotNull(list, aClass.findMethodByName("__callStatic"));
    return list;
  }
}
