// Stand-in for the IDE platform's PostfixTemplateExpressionSelector: which expressions before the caret a postfix template may apply to.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface PostfixTemplateExpressionSelector {
  boolean hasExpression(@NotNull PsiElement context, @NotNull Document copyDocument, int newOffset);

  @NotNull List<PsiElement> getExpressions(@NotNull PsiElement context, @NotNull Document document, int offset);

  /** Gives the chosen expression to the callback; with several candidates the first (innermost) is taken here. */
  default void expandTemplate(@NotNull PsiElement context, @NotNull Editor editor, @NotNull Consumer<PsiElement> callback) {
    List<PsiElement> expressions = getExpressions(context, editor.getDocument(), editor.getCaretModel().getOffset());
    if (!expressions.isEmpty()) callback.consume(expressions.get(0));
  }
}
