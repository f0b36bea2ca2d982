// Stand-in for the IDE platform's PostfixTemplateWithExpressionSelector: a postfix template that first picks the expression to rewrite.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PostfixTemplateWithExpressionSelector extends PostfixTemplate {
  private final PostfixTemplateExpressionSelector mySelector;

  protected PostfixTemplateWithExpressionSelector(@Nullable String id, @NotNull String name, @NotNull String example,
                                                  @NotNull PostfixTemplateExpressionSelector selector, @Nullable PostfixTemplateProvider provider) {
    super(id, name, example, provider);
    mySelector = selector;
  }

  protected PostfixTemplateWithExpressionSelector(@NotNull String name, @NotNull String example,
                                                  @NotNull PostfixTemplateExpressionSelector selector) {
    this(null, name, example, selector, null);
  }

  @Override
  public boolean isApplicable(@NotNull PsiElement context, @NotNull Document copyDocument, int newOffset) {
    return mySelector.hasExpression(context, copyDocument, newOffset);
  }

  @Override
  public final void expand(@NotNull PsiElement context, @NotNull Editor editor) {
    // With no expression found, the expansion does nothing here, unlike the platform, which shows
    // an error hint in the editor.
    mySelector.expandTemplate(context, editor, expression -> expandForChooseExpression(expression, editor));
  }

  protected abstract void expandForChooseExpression(@NotNull PsiElement expression, @NotNull Editor editor);
}
