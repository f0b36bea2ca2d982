// Stand-in for the IDE platform's ExpressionContext: where a template expression is being worked out.
package com.intellij.codeInsight.template;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public interface ExpressionContext {
  Project getProject();

  Editor getEditor();

  int getStartOffset();

  default int getTemplateStartOffset() {
    return getStartOffset();
  }

  default int getTemplateEndOffset() {
    return getStartOffset();
  }

  default PsiElement getPsiElementAtStartOffset() {
    return null;
  }
}
