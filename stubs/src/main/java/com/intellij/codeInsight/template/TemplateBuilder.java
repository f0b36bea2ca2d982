// Stand-in for the IDE platform's TemplateBuilder: makes a live template from parts of an element's text.
package com.intellij.codeInsight.template;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface TemplateBuilder {
  void replaceElement(@NotNull PsiElement element, @NotNull String replacementText);

  /** Runs the template in the editor over the element's text; no one edits it here. */
  void run(@NotNull Editor editor, boolean inline);
}
