/*
 * Reports a foreach nested in another foreach that reuses the outer loop's value or key variable
 * name. Each visited loop is compared only with its nearest enclosing foreach. Value is compared
 * with value and key with key, never across, and each match gets its own message.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpForeachNestedOuterKeyValueVariablesConflictInspection extends PhpInspection {

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    @NotNull PsiElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        // Strict lookup skips the loop itself, and the search stops at a PhpScopeHolder, so a loop
        // is paired only with a foreach found before reaching one. When no such foreach is found,
        // nothing is reported.
        ForeachStatement outerForeach = PsiTreeUtil.getParentOfType(foreach, ForeachStatement.class, true, PhpScopeHolder.class);
        if (outerForeach != null) {
          PhpReference foreachValue = PhpWorkaroundUtil.getForeachValue(foreach);
          PhpReference outerForeachValue = PhpWorkaroundUtil.getForeachValue(outerForeach);
          if (foreachValue != null) {
            String foreachValueName = foreachValue.getName();
            // Inner `foreach ($b as $x)` inside outer `foreach ($a as $x)` matches here and
            // reports the inner `$x`.
            if (outerForeachValue != null && PhpLangUtil.equalsVariableNames(foreachValueName, outerForeachValue.getName())) {
              holder.registerProblem(foreachValue, PhpBundle.message("inspection.nested.vs.outer.foreach.variables.conflict.problem2", foreachValueName));
            }
          }
          // The key check runs even when the value matched, so both can be reported for one loop.
          // A loop without a key, or an outer loop without one, is not reported here.
          Variable foreachKey = PhpWorkaroundUtil.getForeachKey(foreach);
          Variable outerForeachKey = PhpWorkaroundUtil.getForeachKey(outerForeach);
          if (foreachKey != null) {
            String foreachKeyName = foreachKey.getName();
            if (outerForeachKey != null && PhpLangUtil.equalsVariableNames(foreachKeyName, outerForeachKey.getName())) {
              holder.registerProblem(foreachKey, PhpBundle.message("inspection.nested.vs.outer.foreach.variables.conflict.problem1", foreachKeyName));
            }
          }
        }
      }
    };
    return visitor;
  }
}
