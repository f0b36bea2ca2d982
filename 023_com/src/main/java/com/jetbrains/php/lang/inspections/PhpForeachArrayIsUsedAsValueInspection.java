/*
 * Reports a foreach whose key or value variable has the same name as the array variable being
 * iterated, as in `foreach ($items as $items)`. The array, key and value are read through
 * PhpWorkaroundUtil. The key and value are checked independently against the array name, so one
 * loop can produce two reports.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpForeachArrayIsUsedAsValueInspection extends PhpInspection {

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    @NotNull PsiElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        final PhpPsiElement array = PhpWorkaroundUtil.getForeachArray(foreach);
        // Only a plain variable can clash by name, so arrays given as calls, properties or
        // literals are ignored.
        if (array instanceof Variable) {
          final String arrayName = array.getName();
          // A blank array name gives nothing to compare, so both checks are skipped.
          if (!StringUtil.isEmptyOrSpaces(arrayName)) {
            final Variable key = PhpWorkaroundUtil.getForeachKey(foreach);
            if (key != null) {
              final String keyName = key.getName();
              // Names are compared with PhpLangUtil.equalsVariableNames, so `foreach ($a as $a =>
              // $v)` reports the key `$a`.
              if (PhpLangUtil.equalsVariableNames(arrayName, keyName)) {
                holder.registerProblem(key, PhpBundle.message("inspection.foreach.array.is.used.as.value.problem", keyName));
              }
            }
            // This check runs whether or not the key matched, so `foreach ($a as $a => $a)`
            // reports both the key and the value.
            final PhpReference value = PhpWorkaroundUtil.getForeachValue(foreach);
            if (value != null) {
              final String valueName = value.getName();
              if (PhpLangUtil.equalsVariableNames(arrayName, valueName)) {
                holder.registerProblem(value, PhpBundle.message("inspection.foreach.array.is.used.as.value.problem", valueName));
              }
            }
          }
        }
      }
    };
    return visitor;
  }
}
