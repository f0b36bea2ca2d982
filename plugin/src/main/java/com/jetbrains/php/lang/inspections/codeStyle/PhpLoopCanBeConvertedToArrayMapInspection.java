/*
 * Reports a keyed foreach loop whose body is a single assignment of a key-independent expression
 * into an empty array declared just before it, and attaches a quick fix that rewrites it as
 * array_map. The visitor checks the loop header, then uses getEmptyArrayDeclaration on the
 * preceding statement, then isSingleArrayPushStatement on the body. That check unwraps nested
 * single-statement blocks and tests the assignment with isArrayPushByKey, which uses
 * collectUsedVariables to reject values that read the key. These static helpers are public and are
 * reused by PhpLoopCanBeConvertedToArrayFilterInspection.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpConvertLoopToArrayMapQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.AssignmentExpressionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks for simple loops that has identical form to <code>array_map</code> call which can be easily replaced with <code>array_map</code>.
 *
 * E.g. <pre>
 * $a = [];
 * foreach ($b as $k => $v) {
 *   $a[$k] = substr($v, 0, -1) . strtolower($v[-1]);
 * }
 * </pre> can be replaced with <pre>
 * $a = array_map(function ($v) {
 *   return substr($v, 0, -1) . strtolower($v[-1]);
 * }, $b);
 * </pre>
 */
public class PhpLoopCanBeConvertedToArrayMapInspection extends PhpInspection {

  public static final int MAXIMUM_RECURSION_DEPTH = 200;

  /**
   * A single shared quick-fix array passed to every registered problem.
   */
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{new PhpConvertLoopToArrayMapQuickFix()};

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        Variable key = foreach.getKey();
        if (key == null) {
          return;
        }
        if (foreach.getValue() == null || PhpWorkaroundUtil.isReadReference(foreach.getValue())) {
          return;
        }
        // Only the statement immediately before the loop is examined, so any statement between the
        // declaration and the loop prevents a report.
        AssignmentExpression arrayDeclaration = getEmptyArrayDeclaration(
          PhpPsiUtil.getPrevSiblingByCondition(foreach, Statement.INSTANCEOF));
        PhpPsiElement array = arrayDeclaration != null ? arrayDeclaration.getVariable() : null;
        // Unlike the array_filter variant, the array is compared by getName, not by text.
        if (array != null && isSingleArrayPushStatement(foreach.getStatement(), array.getName(), key.getName())) {
          holder.registerProblem(foreach.getFirstChild(), PhpBundle.message("inspection.loop.can.be.converted.to.arraymap"), FIXES);
        }
      }
    };
    return visitor;
  }

  @Nullable
  @Contract("null -> null")
  public static AssignmentExpression getEmptyArrayDeclaration(@Nullable Statement statement) {
    // The cast targets AssignmentExpressionImpl, so the statement's first child must be that
    // concrete class.
    AssignmentExpression arrayDeclaration =
      statement != null ? ObjectUtils.tryCast(statement.getFirstChild(), AssignmentExpressionImpl.class) : null;
    return isEmptyArrayDeclaration(arrayDeclaration) ? arrayDeclaration : null;
  }

  @Contract("null -> false")
  private static boolean isEmptyArrayDeclaration(@Nullable AssignmentExpression expression) {
    Variable variable = expression != null ? ObjectUtils.tryCast(expression.getVariable(), Variable.class) : null;
    // The target must be a plain variable that isDeclaration reports as being declared, and the
    // value must be an empty array creation.
    return variable != null && variable.isDeclaration() && isEmptyArrayCreation(expression.getValue());
  }

  private static boolean isEmptyArrayCreation(@Nullable PhpPsiElement variable) {
    // An array creation with no PSI children counts as empty: `[]` passes, while `[1]` has an
    // element child and fails.
    return variable instanceof ArrayCreationExpression && variable.getFirstPsiChild() == null;
  }

  /**
   * Unwraps group statements that contains exactly one statement to contained statement.
   *
   * @param statement statement to unwrap
   * @return unwrapped statement
   */
  @Nullable
  public static Statement unwrapStatement(@Nullable Statement statement) {
    // Each pass keeps only Statement children. Exactly one moves inward, and zero or several set
    // null, which ends the loop. For example, `{ { $a[$k] = $v; } }` unwraps twice to the
    // assignment, while `{ $x = 1; $y = 2; }` yields null.
    while (statement instanceof GroupStatement) {
      List<PsiElement> statements =
        ContainerUtil.filter(((GroupStatement)statement).getStatements(), Statement.INSTANCEOF);
      statement = statements.size() == 1 ? ObjectUtils.tryCast(statements.get(0), Statement.class) : null;
    }
    return ObjectUtils.tryCast(statement, Statement.class);
  }

  public static boolean isSingleArrayPushStatement(@Nullable PsiElement statement,
                                                   @Nullable String arrayName,
                                                   @NotNull String keyName) {
    // A null name, such as from a declaration variable without a readable name, yields false.
    if (arrayName == null) {
      return false;
    }
    statement = unwrapStatement(ObjectUtils.tryCast(statement, Statement.class));
    // Only the first PSI child of the unwrapped statement is tested, so the statement must start
    // with the assignment.
    return statement != null && isArrayPushByKey(((Statement)statement).getFirstPsiChild(), arrayName, keyName);
  }

  public static boolean isArrayPushByKey(@Nullable PhpPsiElement element, @NotNull String arrayName, @NotNull String keyName) {
    // Plain assignments only; SelfAssignmentExpression instances are excluded.
    if (element instanceof AssignmentExpression && !(element instanceof SelfAssignmentExpression)) {
      ArrayAccessExpression arrayAccess = ObjectUtils.tryCast(((AssignmentExpression)element).getVariable(), ArrayAccessExpression.class);
      ArrayIndex accessIndex = arrayAccess != null ? arrayAccess.getIndex() : null;
      PhpPsiElement accessIndexValue =
        accessIndex != null ? ObjectUtils.tryCast(accessIndex.getValue(), Variable.class) : null;
      PhpPsiElement pushValue = ((AssignmentExpression)element).getValue();
      if (accessIndexValue == null || pushValue == null) {
        return false;
      }
      // The index must be the loop's key variable itself, so `$a[$k] = ...` passes and `$a[$i] =
      // ...` fails.
      if (!StringUtil.equals(accessIndexValue.getName(), keyName)) {
        return false;
      }
      Variable variable = ObjectUtils.tryCast(arrayAccess.getValue(), Variable.class);
      // The pushed value must not read the key, because the documented array_map callback receives
      // only the value. `$a[$k] = strtolower($v);` passes, while `$a[$k] = $k . $v;` fails.
      return variable != null &&
             StringUtil.equals(variable.getName(), arrayName) &&
             !collectUsedVariables(pushValue, ContainerUtil.<String>emptyList()).contains(keyName);
    }
    return false;
  }

  @NotNull
  public static Set<String> collectUsedVariables(@Nullable PsiElement element, @NotNull Collection<String> ignoredNames) {
    // A set, so a variable used several times is reported once.
    Set<String> result = ContainerUtil.newHashSet();
    // Passing false as the strict flag includes the element itself when it is a Variable.
    Collection<Variable> variables = PsiTreeUtil.findChildrenOfAnyType(element, false, Variable.class);
    for (Variable variable : ContainerUtil.newArrayList(variables)) {
      // a variable with a dynamic name: take the variable that holds the name
      if (!variable.canReadName()) {
        variable = PsiTreeUtil.findChildOfType(variable, Variable.class);
      }
      // A dynamic-name variable with no nested Variable becomes an empty name and is skipped.
      String name = variable != null ? variable.getName() : "";
      // Empty names, "this" and caller-supplied ignored names are never added.
      if (name.isEmpty() ||
          StringUtil.equals("this", name) ||
          ignoredNames.contains(name)) continue;
      result.add(name);
    }
    return result;
  }
}
