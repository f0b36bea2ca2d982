package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * Base of the PHP usage highlighters (exceptions, imported elements, overriding methods): each
 * collects its own targets and usages from the element at the caret.
 */
public abstract class PhpHighlightUsagesHandlerBase<T extends PsiElement> extends HighlightUsagesHandlerBase<T> {
  protected PhpHighlightUsagesHandlerBase(@NotNull Editor editor, @NotNull PsiFile file) {
    super(editor, file);
  }
}
