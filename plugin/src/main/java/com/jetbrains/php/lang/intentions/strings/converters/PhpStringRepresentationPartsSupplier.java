package com.jetbrains.php.lang.intentions.strings.converters;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Finds a string expression of one kind (F) around the caret and splits it into its parts.
 */
public interface PhpStringRepresentationPartsSupplier<F extends PsiElement> {
  /**
   * The whole string expression of this kind that holds the element, or null.
   */
  @Nullable
  F getTargetElement(@NotNull PsiElement element);

  boolean isAvailable(@NotNull F element, @Nullable Editor editor);

  /**
   * The parts of the expression in source order.
   */
  @NotNull
  List<PhpStringPartDescriptor> getStringParts(@NotNull F element, @Nullable Editor editor);
}
