// Stand-in for the IDE platform's Surrounder: one "Surround With" choice (if, while, try, ...) for the selected elements.
package com.intellij.lang.surroundWith;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Surrounder {
  String getTemplateDescription();

  boolean isApplicable(PsiElement @NotNull [] elements);

  /** Surrounds the elements; the result is the range to select or put the caret at afterwards. */
  @Nullable TextRange surroundElements(@NotNull Project project, @NotNull Editor editor, PsiElement @NotNull [] elements);
}
