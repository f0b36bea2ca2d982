package com.jetbrains.php.lang.intentions.strings.converters;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Builds a string expression of one kind (T) from the parts of another.
 */
public interface PhpStringRepresentationConverter<T extends PsiElement> {
  @NotNull
  T createExpression(@NotNull Project project, @NotNull List<PsiElement> parts);
}
