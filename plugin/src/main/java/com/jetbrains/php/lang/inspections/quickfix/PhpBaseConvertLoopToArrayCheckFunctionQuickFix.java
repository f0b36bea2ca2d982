package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.codeStyle.PhpLoopCanBeConvertedToArrayMapInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Replaces a foreach loop of the form {@code foreach ($a as $k => $v) { if (cond) return X; } return Y;} with
 * {@code return array_xxx($a, fn($v, $k) => cond);}: subclasses name the array function and may rewrite the
 * condition used as the callback body.
 */
public abstract class PhpBaseConvertLoopToArrayCheckFunctionQuickFix extends PsiUpdateModCommandQuickFix {

  public abstract @NotNull String getArrayFunctionName();

  /**
   * The loop's if condition as it becomes the callback body; null drops the fix.
   */
  public @Nullable PsiElement processCallbackCondition(@NotNull PsiElement condition) {
    return condition;
  }

  @Override
  protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    ForeachStatement foreach = PhpPsiUtil.getParentOfClass(element, false, ForeachStatement.class);
    if (foreach == null) return;
    Statement arrayCheckStatement = createArrayCheckFunctionStatement(project, foreach, getArrayFunctionName());
    if (arrayCheckStatement == null) return;
    // The return after the loop gives the "not found" result, which the array function now returns itself.
    PsiElement next = PhpPsiUtil.getNextSiblingByCondition(foreach, Statement.INSTANCEOF);
    PhpLangUtil.addCopiedCommentsBeforeElement(foreach);
    foreach.replace(arrayCheckStatement);
    if (next instanceof PhpReturn) {
      next.delete();
    }
  }

  /**
   * Builds {@code return functionName(array, fn($value[, $key]) => condition);} from the loop, or null when the
   * loop has no array, no value variable or no if condition.
   */
  protected @Nullable Statement createArrayCheckFunctionStatement(@NotNull Project project,
                                                                  @NotNull ForeachStatement foreach,
                                                                  @NotNull String functionName) {
    PsiElement array = foreach.getArray();
    Variable value = foreach.getValue();
    if (array == null || value == null) return null;
    PsiElement body = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(foreach.getStatement());
    if (!(body instanceof If)) return null;
    PsiElement condition = ((If)body).getCondition();
    if (condition == null) return null;
    PsiElement callbackCondition = processCallbackCondition(condition);
    if (callbackCondition == null) return null;
    Variable key = foreach.getKey();
    // The callbacks of array_any, array_all, array_find and array_find_key get the value first, then the key.
    String parameters = "$" + value.getName() + (key != null ? ", $" + key.getName() : "");
    return PhpPsiElementFactory.createStatement(project, String.format("return %s(%s, fn(%s) => %s);", functionName,
                                                                       array.getText(), parameters,
                                                                       callbackCondition.getText()));
  }
}
