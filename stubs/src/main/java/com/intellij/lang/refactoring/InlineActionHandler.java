// Stand-in for the IDE platform's InlineActionHandler: the Inline refactoring for one kind of element.
package com.intellij.lang.refactoring;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public abstract class InlineActionHandler {
  public abstract boolean isEnabledForLanguage(Language language);

  public abstract boolean canInlineElement(PsiElement element);

  public abstract void inlineElement(Project project, Editor editor, PsiElement element);
}
