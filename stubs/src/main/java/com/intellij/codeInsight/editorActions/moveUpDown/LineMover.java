// Stand-in for the IDE platform's LineMover: moves the lines of the selection (or the caret line) by one line.
package com.intellij.codeInsight.editorActions.moveUpDown;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LineMover extends StatementUpDownMover {
  @Override
  public boolean checkAvailable(@NotNull Editor editor, @NotNull PsiFile file, @NotNull MoveInfo info, boolean down) {
    Document document = editor.getDocument();
    SelectionModel selection = editor.getSelectionModel();
    int start = selection.hasSelection() ? selection.getSelectionStart() : editor.getCaretModel().getOffset();
    int end = selection.hasSelection() ? selection.getSelectionEnd() : start;
    int startLine = document.getLineNumber(start);
    int endLine = document.getLineNumber(end);
    if (end > start && end == document.getLineStartOffset(endLine)) endLine--;
    info.toMove = new LineRange(startLine, endLine + 1);
    // Going up from the first line or down past the last, this stub returns true with toMove2
    // null, which blocks the move, while the IDE's LineMover returns false there instead.
    if (down ? info.toMove.endLine >= document.getLineCount() : startLine == 0) {
      info.toMove2 = null;
      return true;
    }
    info.toMove2 = down ? new LineRange(info.toMove.endLine, info.toMove.endLine + 1) : new LineRange(startLine - 1, startLine);
    return true;
  }

  /** The first and last non-white elements on the lines of the range; null when the lines hold none. */
  protected static @Nullable Pair<PsiElement, PsiElement> getElementRange(@NotNull Editor editor, @NotNull PsiFile file,
                                                                         @NotNull LineRange range) {
    Document document = editor.getDocument();
    int startOffset = document.getLineStartOffset(range.startLine);
    int endOffset = range.endLine >= document.getLineCount() ? document.getTextLength()
                                                            : document.getLineStartOffset(range.endLine);
    PsiElement first = firstNonWhiteElement(startOffset, file, true);
    PsiElement last = firstNonWhiteElement(Math.max(startOffset, endOffset - 1), file, false);
    if (first == null || last == null || first.getTextRange().getStartOffset() > last.getTextRange().getStartOffset()) return null;
    return Pair.create(first, last);
  }
}
