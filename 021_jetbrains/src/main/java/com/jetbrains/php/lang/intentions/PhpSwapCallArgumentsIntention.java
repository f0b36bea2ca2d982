/*
 * Offers an editor action that swaps the two arguments of a call when the caret is inside its
 * argument list. Both isAvailable and invoke find the enclosing ParameterList through
 * getParameterList. isAvailable accepts only a list of exactly two entries and puts both texts
 * into the menu label, and invoke depends on that check having passed.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSwapCallArgumentsIntention extends PsiElementBaseIntentionAction {

  private static final String FAMILY_NAME = PhpBundle.message("intention.swap.call.arguments.family.name");

  @NotNull
  @Override
  public String getFamilyName() {
    return FAMILY_NAME;
  }

  @Nullable
  private static ParameterList getParameterList(@NotNull PsiElement element) {
    // The search starts at the element itself (strict is false) and stops at a Parameter, so a
    // caret inside a declared parameter yields null instead of an enclosing list.
    return PsiTreeUtil.getParentOfType(element, ParameterList.class, false, Parameter.class);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(project, editor, element)) {
      return false;
    }
    ParameterList parameterList = getParameterList(element);
    if (parameterList != null) {
      PsiElement[] parameters = parameterList.getParameters();
      if (parameters.length == 2) {
        // Each argument text is cut to 20 characters, with an ellipsis added when truncated, so a
        // long string literal does not flood the label.
        setText(PhpBundle.message("intention.swap.call.arguments.text1", StringUtil.first(parameters[0].getText(), 20, true),
                                  StringUtil.first(parameters[1].getText(), 20, true)));
        return true;
      }
    }
    return false;
  }

  @Override
  public void invoke(@NotNull final Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    ParameterList parameterList = getParameterList(element);
    // The indexing below has no length check and relies on isAvailable having found exactly two
    // arguments.
    assert parameterList != null;
    PsiElement[] parameters = parameterList.getParameters();
    // The first argument is copied because replace overwrites it with the second one's content;
    // without the copy its original text would be lost before the second replace.
    PsiElement temp = parameters[0].copy();
    parameters[0].replace(parameters[1]);
    parameters[1].replace(temp);
  }
}
