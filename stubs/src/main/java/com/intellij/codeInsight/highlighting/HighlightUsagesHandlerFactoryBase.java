// Stand-in for the IDE platform's HighlightUsagesHandlerFactoryBase: a factory that decides from the element at the caret.
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class HighlightUsagesHandlerFactoryBase implements HighlightUsagesHandlerFactory {
  @Override
  public final @Nullable HighlightUsagesHandlerBase createHighlightUsagesHandler(@NotNull Editor editor, @NotNull PsiFile file) {
    int offset = editor.getCaretModel().getOffset();
    PsiElement target = file.findElementAt(offset);
    // Steps back one character only when nothing is at the caret; the platform adjusts the offset
    // beforehand.
    if (target == null && offset > 0) target = file.findElementAt(offset - 1);
    return target == null ? null : createHighlightUsagesHandler(editor, file, target);
  }

  public abstract @Nullable HighlightUsagesHandlerBase createHighlightUsagesHandler(@NotNull Editor editor, @NotNull PsiFile file,
                                                                                     @NotNull PsiElement target);
}
