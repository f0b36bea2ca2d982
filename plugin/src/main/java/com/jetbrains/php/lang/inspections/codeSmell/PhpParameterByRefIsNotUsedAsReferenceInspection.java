/*
 * Reports the `&` of by-ref function and method parameters, and of by-ref foreach values, when the
 * code never uses the variable in a way that needs a reference, and offers a quick fix that
 * deletes that `&`. For functions and methods, getParametersByRefNames collects by-ref parameters
 * keyed by name and skips those found unused. For methods, names that are also by-ref in super or
 * overriding methods are then dropped. doCheck walks the control flow with a processor that
 * removes a name as soon as a ref-needing access appears, and each parameter left in the map is
 * reported. Foreach values run the same processor, but only over the flow that follows the value's
 * own access.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessInstructionImpl;
import com.jetbrains.php.codeInsight.typeInference.PhpVariableInferredTypeAnalyzerProcessor;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpUnusedParameterInspection;
import com.jetbrains.php.lang.inspections.type.PhpExpressionAlwaysNullInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.TIntIntHashMap;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <pre>
 * function foo(&$v) {
 *    echo $v;
 * }
 * </pre>
 * Provides quick fix 'Remove pass by ref'.
 */
public class PhpParameterByRefIsNotUsedAsReferenceInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        // Plain functions have no hierarchy, so the collected by-ref parameters go straight to
        // doCheck.
        doCheck(function, holder, getParametersByRefNames(function));
      }

      @Override
      public void visitPhpMethod(Method method) {
        // Methods that are PhpDocMethod instances are skipped and never reported.
        if (method instanceof PhpDocMethod) return;

        Map<CharSequence, PsiElement> parametersByRefNames = getParametersByRefNames(method);
        // After this call, a parameter can be reported only if no super or overriding method has a
        // by-ref parameter with the same name.
        removeParametersByRefInHierarchy(method, parametersByRefNames);

        doCheck(method, holder, parametersByRefNames);
      }

      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        Variable value = foreach.getValue();
        if (value == null) {
          return;
        }
        // Only values written by reference, as in `foreach ($a as &$v)`, are considered.
        if (!PhpCodeInsightUtil.getAccess(value).isWriteRef()) {
          return;
        }
        if (!isForeachValuePassByRefIsNotUsed(value)) {
          return;
        }
        // The `&` token comes before the value variable, so it is searched for among its previous
        // siblings; it is both the highlighted range and what the quick fix deletes.
        PsiElement bitAnd = PhpPsiUtil.getPrevSiblingByCondition(value, e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.opBIT_AND));
        if (bitAnd != null) {
          registerProblem(holder, bitAnd);
        }
      }
    };
  }

  /**
   * True when no ref-needing access to the value variable follows its foreach access in the
   * control flow; the single-entry map becomes empty as soon as one such access is found.
   */
  private static boolean isForeachValuePassByRefIsNotUsed(Variable value) {
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(value, PhpAccessVariableInstruction.class);
    if (instruction == null) {
      return false;
    }

    // A mutable HashMap is needed because the processor removes entries from it.
    Map<CharSequence, PsiElement> foreachValueMap = new HashMap<>(Collections.singletonMap(value.getName(), value));
    processSuccessorsIgnoringInitialBackEdge(instruction, createProcessorToRemoveUsedRefDeclarations(foreachValueMap));
    return !foreachValueMap.isEmpty();
  }

  /**
   * Processes the successors of {@code instruction}, marking it as visited first so that a back edge
   * leading to it is not followed again.
   */
  private static void processSuccessorsIgnoringInitialBackEdge(PhpAccessVariableInstruction instruction,
                                                               PhpInstructionProcessor declarations) {
    BitSet visitedSetWithoutInitialEdge = new BitSet();
    visitedSetWithoutInitialEdge.set(instruction.num());
    PhpControlFlowUtil.processSuccessors(instruction, false, declarations, visitedSetWithoutInitialEdge);
  }

  /**
   * Removes names from the map in place, first those that are by-ref parameters of a super method,
   * then those of an overriding method; matching is by name only, not by position.
   */
  private static void removeParametersByRefInHierarchy(Method method, Map<CharSequence, PsiElement> parametersByRefNames) {
    if (parametersByRefNames.isEmpty()) {
      return;
    }
    PhpClassHierarchyUtils.processSuperMethods(method, (member, subClass, baseClass) -> {
      getParametersByRefNames(member).keySet().forEach(parametersByRefNames::remove);
      // Returning true lets processSuperMethods go on to the next member, so the removal
      // happens for every member visited.
      return true;
    });
    // Overriding methods are searched only while names remain, since an empty map cannot shrink
    // further.
    if (parametersByRefNames.isEmpty()) {
      return;
    }
    PhpClassHierarchyUtils.processOverridingMethods(method, (member, subClass, baseClass) -> {
      getParametersByRefNames(member).keySet().forEach(parametersByRefNames::remove);
      return true;
    });
  }

  private static void doCheck(Function function, @NotNull ProblemsHolder holder, Map<CharSequence, PsiElement> parametersByRefWithNames) {
    if (parametersByRefWithNames.isEmpty()) {
      return;
    }
    // Each remaining parameter is reported at its `&` child token; a parameter without such a
    // token is passed over.
    Collection<PsiElement> unusedAsRefParameters = getUnusedAsRefParameters(function, parametersByRefWithNames);
    for (PsiElement parameter : unusedAsRefParameters) {
      PsiElement bitAnd = PhpPsiUtil.getChildOfType(parameter, PhpTokenTypes.opBIT_AND);
      if (bitAnd != null) {
        registerProblem(holder, bitAnd);
      }
    }
  }

  private static void registerProblem(@NotNull ProblemsHolder holder, PsiElement bitAnd) {
    // LIKE_UNUSED_SYMBOL shows the `&` like unused code, and the quick fix deletes exactly that
    // token.
    holder.registerProblem(bitAnd,
                           PhpBundle.message("pass.by.ref.is.not.effectively.used.inside.body"),
                           ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                           new PhpDeleteElementQuickFix(bitAnd, PhpBundle.message("remove.pass.by.ref")));
  }

  /**
   * Returns those of the given by-ref parameters that are never accessed as references in the body of {@code function}.
   */
  public static @NotNull Collection<PsiElement> getUnusedAsRefParameters(Function function,
                                                                         Map<CharSequence, PsiElement> parametersByRefWithNames) {
    // The processor removes entries from its map, so working on a copy leaves the caller's map
    // unchanged; whatever is left after the walk is the result.
    Map<CharSequence, PsiElement> copy = new HashMap<>(parametersByRefWithNames);
    PhpControlFlowUtil.processFlow(function.getControlFlow(), createProcessorToRemoveUsedRefDeclarations(copy));
    return copy.values();
  }

  /**
   * @param declarationsByRefWithNames names of by-ref variables mapped to their declarations.
   *
   * The returned processor removes from {@code declarationsByRefWithNames} every variable that is accessed in a way
   * that may need a reference, and stops once none are left.
   */
  private static @NotNull PhpInstructionProcessor createProcessorToRemoveUsedRefDeclarations(Map<CharSequence, PsiElement> declarationsByRefWithNames) {
    // Holds the original declarations, so the foreach check below still matches after entries have
    // been removed from the map.
    final Collection<PsiElement> writeRefDeclarations = new HashSet<>(declarationsByRefWithNames.values());
    return new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        CharSequence name = instruction.getVariableName();
        PhpAccessInstruction.Access access = instruction.getAccess();
        // Example: for a parameter &$v, `$v = 1` is a write and removes v, while `echo $v` is a
        // plain read and keeps it.
        if (declarationsByRefWithNames.containsKey(name) && mayBeRefAccess(instruction)) {
          declarationsByRefWithNames.remove(name);
        }
        else if (access.isWriteRef()) {
          // Removes the declaration whose array is iterated by-reference by foreach
          PhpPsiElement anchor = instruction.getAnchor();
          ForeachStatement foreachStatement = ObjectUtils.tryCast(anchor.getParent(), ForeachStatement.class);
          if (foreachStatement != null && foreachStatement.getValue() == anchor) {
            Variable iteratedArray = getBaseIteratedArray(foreachStatement);
            if (iteratedArray != null && ContainerUtil.intersects(iteratedArray.resolveLocal(), writeRefDeclarations)) {
              declarationsByRefWithNames.remove(iteratedArray.getName());
            }
          }
        }
        // Returning false once the map is empty stops the flow walk early.
        return !declarationsByRefWithNames.isEmpty();
      }

      @Override
      public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
        CharSequence name = PhpVariableInferredTypeAnalyzerProcessor.getBaseVariableName(instruction);
        PhpAccessInstruction.Access access = instruction.getAccess();
        if (declarationsByRefWithNames.containsKey(name)) {
          // Ref-needing element accesses such as `$v[0] = 1`, and `unset($v[0])`, count as ref
          // uses of the base variable v.
          if (mayBeRefAccess(instruction) || access.isUnset()) {
            declarationsByRefWithNames.remove(name);
          }
        }
        return !declarationsByRefWithNames.isEmpty();
      }
    };
  }

  private static @Nullable Variable getBaseIteratedArray(ForeachStatement foreachStatement) {
    PsiElement array = foreachStatement.getArray();
    // Strips nested index accesses, so `$a[1][2]` yields $a; a base that is not a Variable yields
    // null.
    while (array instanceof ArrayAccessExpression) {
      array = ((ArrayAccessExpression)array).getValue();
    }
    return ObjectUtils.tryCast(array, Variable.class);
  }

  private static boolean parameterOfUnresolvedCall(PhpAccessInstruction instruction) {
    // A read passed to a call that has no name, or that resolves to nothing, may be a by-ref
    // argument, so it is treated as a possible ref use.
    if (((PhpAccessInstructionImpl)instruction).isReadOrReadRefAccessLocalAware()) {
      FunctionReference functionReference = PhpPsiUtil.getParentByCondition(instruction.getAnchor(), FunctionReference.INSTANCEOF);
      return functionReference != null && (functionReference.getName() == null || functionReference.multiResolve(false).length == 0);
    }
    return false;
  }

  private static Map<CharSequence, PsiElement> getParametersByRefNames(Function function) {
    // The empty map returned here cannot be modified, but removeParametersByRefInHierarchy and
    // doCheck both return before touching an empty map.
    if (!function.hasRefParams()) {
      return Collections.emptyMap();
    }
    // The keys are indices of parameters that PhpUnusedParameterInspection finds unused; those
    // parameters are skipped, so they are not reported by this inspection.
    TIntIntHashMap unusedParameters = PhpUnusedParameterInspection.getUnusedParameters(function.getParameters(), function, false);
    Parameter[] parameters = function.getParameters();
    return getParametersByRefNames(parameters, unusedParameters);
  }

  /**
   * Keeps by-ref parameters whose index is not a key of indicesToSkip, mapped by name;
   * Collectors.toMap throws IllegalStateException if two kept parameters share a name.
   */
  public static @NotNull Map<CharSequence, PsiElement> getParametersByRefNames(Parameter[] parameters, TIntIntHashMap indicesToSkip) {
    return IntStream.range(0, parameters.length)
      .filter(i -> !indicesToSkip.containsKey(i))
      .mapToObj(i -> parameters[i])
      .filter(parameter -> parameter.isPassByRef())
      .collect(Collectors.toMap(parameter -> parameter.getName(), java.util.function.Function.identity()));
  }

  /**
   * Whether the access may use or create a reference to the variable.
   */
  private static boolean mayBeRefAccess(@NotNull PhpAccessInstruction instruction) {
    PhpAccessInstruction.Access access = instruction.getAccess();
    // A plain write also counts, since assigning to a by-ref variable changes the variable the
    // reference points to.
    return access.isWriteRef() || access.isReadRef() || access.isWrite() ||
           parameterOfUnresolvedCall(instruction) ||
           isReturnFromRetByRefFunction(instruction);
  }

  /**
   * Whether the anchor of {@code instruction} is the value returned from a function that returns by reference.
   */
  private static boolean isReturnFromRetByRefFunction(@NotNull PhpAccessInstruction instruction) {
    return isReturnedFromReturnByRefFunction(instruction.getAnchor());
  }

  /**
   * Whether the element is the value returned from a function that returns by reference.
   */
  public static boolean isReturnedFromReturnByRefFunction(@NotNull PsiElement element) {
    // The element must be the whole return argument, ignoring parentheses: `return $v;` matches,
    // but `return $v + 1;` does not, because there the anchor is only part of the argument.
    PhpReturn phpReturn = PhpPsiUtil.getParentByCondition(element, PhpReturn.INSTANCEOF);
    return phpReturn != null && PhpPsiUtil.unparenthesize(phpReturn.getArgument()) == element &&
           PhpExpressionAlwaysNullInspection.insideReturnByReferenceFunction(phpReturn);
  }
}
