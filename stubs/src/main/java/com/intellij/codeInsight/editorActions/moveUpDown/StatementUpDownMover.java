// Stand-in for the IDE platform's StatementUpDownMover: one way of moving a statement or line range up or down.
package com.intellij.codeInsight.editorActions.moveUpDown;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class StatementUpDownMover {
  /** What to move (toMove) and where (toMove2, null when the move is not allowed). */
  public static class MoveInfo {
    public LineRange toMove;
    public LineRange toMove2;
    public RangeMarker range1;
    public RangeMarker range2;
    public boolean indentSource = true;
    public boolean indentTarget = true;

    public final boolean prohibitMove() {
      toMove2 = null;
      return true;
    }
  }

  public abstract boolean checkAvailable(@NotNull Editor editor, @NotNull PsiFile file, @NotNull MoveInfo info, boolean down);

  public void beforeMove(@NotNull Editor editor, @NotNull MoveInfo info, boolean down) {
  }

  public void afterMove(@NotNull Editor editor, @NotNull PsiFile file, @NotNull MoveInfo info, boolean down) {
  }

  /** The children of parent that hold element1 and element2; null when either is not under it. */
  protected static @Nullable Pair<PsiElement, PsiElement> getElementRange(@NotNull PsiElement parent,
                                                                         @NotNull PsiElement element1,
                                                                         @NotNull PsiElement element2) {
    PsiElement first = childOf(parent, element1);
    PsiElement second = childOf(parent, element2);
    return first == null || second == null ? null : Pair.create(first, second);
  }

  private static PsiElement childOf(PsiElement parent, PsiElement element) {
    while (element != null && element.getParent() != parent) {
      element = element.getParent();
    }
    return element;
  }

  /** The first element at or after (lookRight) or before the offset that is not white space. */
  protected static @Nullable PsiElement firstNonWhiteElement(int offset, @NotNull PsiFile file, boolean lookRight) {
    PsiElement element = file.findElementAt(offset);
    while (element instanceof PsiWhiteSpace) {
      element = lookRight ? element.getNextSibling() : element.getPrevSibling();
    }
    return element;
  }
}
