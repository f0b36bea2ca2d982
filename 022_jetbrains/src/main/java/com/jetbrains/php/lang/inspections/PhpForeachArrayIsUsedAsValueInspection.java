/*
 * Reports foreach loops that reuse the iterated array's variable name as the key or value
 * variable, as in foreach ($items as $items). The array, key and value come from
 * PhpWorkaroundUtil, and names are compared with PhpLangUtil.equalsVariableNames.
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

public class PhpForeachArrayIsUsedAsValueInspection extends PhpInspection  {
  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return  new PhpElementVisitor() {
      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        PhpPsiElement array = PhpWorkaroundUtil.getForeachArray(foreach);
        // Only a plain variable as the iterated expression is checked; any other expression, or a
        // variable whose name is empty or blank, is ignored.
        if (array instanceof Variable) {
          String arrayName = array.getName();
          if (!StringUtil.isEmptyOrSpaces(arrayName)) {
            Variable key = PhpWorkaroundUtil.getForeachKey(foreach);
            if (key != null) {
              String keyName = key.getName();
              if (PhpLangUtil.equalsVariableNames(arrayName, keyName)) {
                holder.registerProblem(key, PhpBundle.message("inspection.foreach.array.is.used.as.value.problem", keyName));
              }
            }

            // Key and value are checked independently, so foreach ($a as $a => $a) reports both of
            // them.
            PhpReference value = PhpWorkaroundUtil.getForeachValue(foreach);
            if (value != null) {
              String valueName = value.getName();
              if (PhpLangUtil.equalsVariableNames(arrayName, valueName)) {
                holder.registerProblem(value, PhpBundle.message("inspection.foreach.array.is.used.as.value.problem", valueName));
              }
            }
          }
        }
      }
    };
  }
}
