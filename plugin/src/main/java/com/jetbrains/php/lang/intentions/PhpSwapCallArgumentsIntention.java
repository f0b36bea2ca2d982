/*
 * Swaps the two arguments of a call when the caret is inside an argument list that holds exactly
 * two. isAvailable builds the label from the first 20 characters of each argument. invoke copies
 * the first argument, replaces it with the second, then replaces the second with that copy.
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
    // The element itself may be the list (strict is false); the search stops and yields null on
    // reaching a Parameter first.
    return PsiTreeUtil.getParentOfType(element, ParameterList.class, false, Parameter.class);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }

    ParameterList parameterList = getParameterList(element);
    if (parameterList != null) {
      PsiElement[] parameters = parameterList.getParameters();
      if (parameters.length == 2) {
        // StringUtil.first cuts each argument to 20 characters and appends an ellipsis when it
        // truncates.
        setText(PhpBundle.message("intention.swap.call.arguments.text1",
                                  StringUtil.first(parameters[0].getText(), 20, true),
                                  StringUtil.first(parameters[1].getText(), 20, true)
        ));
        return true;
      }
    }

    return false;
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    ParameterList parameterList = getParameterList(element);
    assert parameterList != null;
    PsiElement[] parameters = parameterList.getParameters();
    // The first argument is copied before any replace, so its original text survives after its
    // position is overwritten by the second.
    PsiElement firstParam = parameters[0].copy();
    parameters[0].replace(parameters[1]);
    parameters[1].replace(firstParam);
  }
}
