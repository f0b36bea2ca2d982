/*
 * Narrows the string conversion base to conversions whose result is a sprintf call, using the
 * shared sprintf converter. It also hides the intention inside parameters, fields and constant
 * declarations that are not define() calls.
 */
package com.jetbrains.php.lang.intentions.strings;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.intentions.strings.converters.PhpSprintfStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringRepresentationConverter;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;

public abstract class PhpConvertToSprintfIntentionBase<F extends PsiElement> extends PhpConvertStringRepresentationIntentionBase<F, FunctionReference> {
  /**
   * Matches a parameter, a field, or a constant that is not a PhpDefine; constants created through
   * define() stay allowed.
   */
  private static final Condition<PsiElement> FORBIDDEN_PLACES_CONDITION =
    Conditions.or(
      Conditions.or(Parameter.INSTANCEOF, Field.INSTANCEOF), Conditions.and(Constant.INSTANCEOF, Conditions.not(PhpDefine.INSTANCEOF)));

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    // Looks upward from the caret element, stopping at the enclosing statement, so a matching
    // ancestor above that statement does not block the intention.
    return null == PhpPsiUtil.getParentByCondition(element, false, FORBIDDEN_PLACES_CONDITION, Statement.INSTANCEOF)
           & super.isAvailable(project, editor, element);
  }

  @Override
  protected PhpStringRepresentationConverter<FunctionReference> getToConverter() {
    return PhpSprintfStringRepresentationConverter.INSTANCE;
  }
}
