/*
 * Reports array_map calls inside a plain assignment that map one variable through a closure,
 * offering PhpConvertArrayMapToLoopQuickFix. The visitor finds the enclosing assignment with
 * SIMPLE_ASSIGNMENT_CONDITION. It passes that assignment's target to
 * isClosureArrayMapFromOneArray, which applies the argument, parameter and type checks.
 * isGlobalFunctionCallWithName and hasNoUseByReferences are public and are reused by the
 * array_fill and array_filter inspections.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpConvertArrayMapToLoopQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpArrayMapCanBeConvertedToLoopInspection extends PhpInspection {
  /**
   * One fix instance is shared by every reported problem.
   */
  private static final LocalQuickFix[] FIXES = {new PhpConvertArrayMapToLoopQuickFix()};

  /**
   * Matches assignment expressions but excludes SelfAssignmentExpression, so only plain
   * assignments qualify as the enclosing context.
   */
  public static final Condition<PsiElement> SIMPLE_ASSIGNMENT_CONDITION = Conditions.and(
    AssignmentExpression.INSTANCEOF,
    element -> isNotSelfAssignment(element)
  );

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference arrayMapCall) {
        // Nearest enclosing element that satisfies the condition; a call with no such ancestor is
        // not reported.
        AssignmentExpression assignment = PhpPsiUtil.getParentByCondition(arrayMapCall, SIMPLE_ASSIGNMENT_CONDITION);
        if (assignment == null || !isClosureArrayMapFromOneArray(arrayMapCall, assignment.getVariable())) return;

        holder.registerProblem(arrayMapCall, PhpBundle.message("inspection.arraymap.can.be.converted.to.loop"), FIXES);
      }
    };
  }

  @Contract("null, _ -> false; _, null -> false")
  private static boolean isClosureArrayMapFromOneArray(@Nullable FunctionReference functionReference,
                                                       @Nullable PhpPsiElement assigneeArray) {
    if (assigneeArray == null || !isGlobalFunctionCallWithName(functionReference, "array_map")) return false;

    PsiElement[] arguments = functionReference.getParameters();
    // Exactly two arguments are required, one callback and one source array; array_map over
    // several arrays is not handled.
    if (arguments.length != 2) return false;

    Function closure = PhpPsiUtil.getChildByCondition(arguments[0], Function.INSTANCEOF);
    // The closure must take exactly one parameter, matching the single source array.
    if (closure == null || closure.getParameters().length != 1) return false;

    // The mapped array must be a variable whose text differs from the assignee, so $a =
    // array_map(..., $a) is rejected while $b = array_map(..., $a) passes. The first argument must
    // also be typed as a closure, pass hasNoUseByReferences and contain at least one return.
    return arguments[1] instanceof Variable &&
           arguments[0] instanceof PhpTypedElement &&
           !StringUtil.equals(assigneeArray.getText(), arguments[1].getText()) &&
           ((PhpTypedElement)arguments[0]).getType().equals(PhpType.CLOSURE) &&
           hasNoUseByReferences(closure) && PsiTreeUtil.findChildOfType(closure, PhpReturn.class) != null;
  }

  @Contract("null,_ -> false")
  public static boolean isGlobalFunctionCallWithName(@Nullable FunctionReference functionCall, @NotNull String name) {
    // A null call, or one that does not resolve to a Function, leaves function null and the method
    // returns false.
    Function function = functionCall != null ? ObjectUtils.tryCast(functionCall.resolve(), Function.class) : null;
    // The resolved function must sit in the global namespace and its name must equal name exactly,
    // so a namespaced function called array_map does not match.
    return function != null && PhpLangUtil.isGlobalNamespaceFQN(function.getNamespaceName()) && StringUtil.equals(function.getName(), name);
  }

  /**
   * True when the closure's use list has no Variable child that PhpWorkaroundUtil.isReadReference
   * accepts.
   */
  public static boolean hasNoUseByReferences(@NotNull Function closure) {
    return PhpPsiUtil.getChildByCondition(
      PsiTreeUtil.getChildOfType(closure, PhpUseList.class),
      Conditions.and(Variable.INSTANCEOF, PhpWorkaroundUtil::isReadReference)
    ) == null;
  }

  private static boolean isNotSelfAssignment(PsiElement element) {
    return !(element instanceof SelfAssignmentExpression);
  }
}
