/*
 * Reports a foreach whose key or value variable has the same name as the array variable being
 * iterated, as in foreach ($items as $items). PhpWorkaroundUtil supplies the array, key and value
 * of the loop. Only when the array is a plain variable with a non-blank name are the key and value
 * compared to it with PhpLangUtil.equalsVariableNames. Each match produces its own problem on that
 * loop variable.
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
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpForeachArrayIsUsedAsValueInspection extends PhpInspection {
  public static final String DISPLAY_NAME = PhpBundle.message("inspection.foreach.array.is.used.as.value.display.name");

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
        PhpPsiElement array = PhpWorkaroundUtil.getForeachArray(foreach);
        // Arrays given as calls, properties or other expressions are not checked.
        if (array instanceof Variable) {
          final Variable key = PhpWorkaroundUtil.getForeachKey(foreach);
          final Variable value = PhpWorkaroundUtil.getForeachValue(foreach);
          final String arrayName = array.getName();
          // With an empty or blank array name nothing is compared.
          if (!StringUtil.isEmptyOrSpaces(arrayName)) {
            // The key is optional: foreach ($a as $v) has none, so only the value is checked,
            // while foreach ($a as $a => $a) yields two problems.
            if (key != null) {
              final String keyName = key.getName();
              if (PhpLangUtil.equalsVariableNames(arrayName, keyName)) {
                // The problem sits on the key variable, and the message names it.
                holder.registerProblem(key, PhpBundle.message("inspection.foreach.array.is.used.as.value.problem", keyName));
              }
            }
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
  }
}
