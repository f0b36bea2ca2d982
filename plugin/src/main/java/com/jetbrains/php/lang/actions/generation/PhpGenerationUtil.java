package com.jetbrains.php.lang.actions.generation;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers of the "Generate" actions.
 */
public final class PhpGenerationUtil {
  private PhpGenerationUtil() {
  }

  /** The class the caret stands in (the innermost one), or null outside any class. */
  @Nullable
  public static PhpClass getContextClass(@NotNull Editor editor, @NotNull PsiFile file) {
    PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
    return PsiTreeUtil.getParentOfType(element, PhpClass.class, false);
  }
}
