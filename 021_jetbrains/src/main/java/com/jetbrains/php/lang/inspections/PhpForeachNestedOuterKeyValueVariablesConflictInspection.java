/*
 * Flags a foreach loop nested inside another foreach in the same function scope when its value or
 * key variable has the same name as the outer loop's. The visitor finds the nearest enclosing
 * foreach without crossing a scope holder. It then compares value with value and key with key, and
 * reports each clash on the inner loop's variable with its own message.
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
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpForeachNestedOuterKeyValueVariablesConflictInspection extends PhpInspection {

  private static final String DISPLAY_NAME = PhpBundle.message("inspection.nested.vs.outer.foreach.variables.conflict.display.name");

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @NotNull
  @Override
  public String[] getGroupPath() {
    return GROUP_PATH_PROBABLY_BUG;
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        // Passing true makes the search strict, so the foreach itself is never returned as its own
        // parent. Stopping at PhpScopeHolder keeps a loop inside a closure or function from being
        // paired with a loop outside it.
        ForeachStatement outerForeach = PsiTreeUtil.getParentOfType(foreach, ForeachStatement.class, true, PhpScopeHolder.class);
        if (outerForeach != null) {
          Variable foreachValue = PhpWorkaroundUtil.getForeachValue(foreach);
          Variable outerForeachValue = PhpWorkaroundUtil.getForeachValue(outerForeach);
          // The value and key checks are independent, so one inner loop can get two problems. For
          // example, outer `foreach ($a as $k => $v)` with inner `foreach ($b as $k => $v)`
          // reports both $v and $k.
          if (foreachValue != null) {
            String foreachValueName = foreachValue.getName();

            if (outerForeachValue != null && PhpLangUtil.equalsVariableNames(foreachValueName, outerForeachValue.getName())) {
              holder.registerProblem(foreachValue,
                                     PhpBundle.message("inspection.nested.vs.outer.foreach.variables.conflict.problem2", foreachValueName));
            }
          }

          // The key check still runs when the inner value is null, and a loop with no key variable
          // yields null here and is skipped.
          Variable foreachKey = PhpWorkaroundUtil.getForeachKey(foreach);
          Variable outerForeachKey = PhpWorkaroundUtil.getForeachKey(outerForeach);
          if (foreachKey != null) {
            String foreachKeyName = foreachKey.getName();

            if (outerForeachKey != null && PhpLangUtil.equalsVariableNames(foreachKeyName, outerForeachKey.getName())) {
              holder.registerProblem(foreachKey,
                                     PhpBundle.message("inspection.nested.vs.outer.foreach.variables.conflict.problem1", foreachKeyName));
            }
          }
        }
      }
    };
  }
}
