/*
 * Shared base for the PHP line movers. It limits the action to PHP files, turns the platform's
 * line range into first and last PSI leaves, and lets subclasses decide the moved and target
 * ranges through configureMoveRange. Static helpers widen a line range to whole elements together
 * with their doc comments. Platform indentation is switched off during the move, and afterMove
 * re-indents the affected text instead.
 */
package com.jetbrains.php.lang.actions;

import com.intellij.codeInsight.editorActions.moveUpDown.LineMover;
import com.intellij.codeInsight.editorActions.moveUpDown.LineRange;
import com.intellij.codeInsight.editorActions.moveUpDown.StatementUpDownMover;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.PsiDocumentManagerImpl;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpStatementUpDownBaseMover extends LineMover {
  @Override
  public boolean checkAvailable(@NotNull Editor editor,
                                @NotNull PsiFile file,
                                @NotNull StatementUpDownMover.MoveInfo info,
                                boolean down) {
    if(!(file instanceof PhpFile)) {
      return false;
    }

    // The superclass fills info.toMove with the default line range, which the element lookup below
    // reads, so it must run first.
    boolean available = super.checkAvailable(editor, file, info, down);
    if (!available) {
      return false;
    }

    Pair<PsiElement, PsiElement> psiRange = getElementRange(editor, file, info.toMove);

    // No element range means there is nothing for a subclass to work with, so the mover declines.
    if (psiRange == null) {
      return false;
    }

    PsiElement firstElement = getFirstLeafChild(psiRange.getFirst());
    // When both elements end at the same offset, the first element itself serves as the last end
    // instead of the deepest last leaf of the second.
    PsiElement lastElement =
      psiRange.getFirst().getTextRange().getEndOffset() == psiRange.getSecond().getTextRange().getEndOffset() ? psiRange.getFirst() : getLastLeafChild(psiRange.getSecond());
    return configureMoveRange(editor, file, info, firstElement, lastElement, down);
  }

  protected abstract boolean configureMoveRange(@NotNull Editor editor,
                                                @NotNull PsiFile file,
                                                @NotNull StatementUpDownMover.MoveInfo info,
                                                @NotNull PsiElement firstElement,
                                                @NotNull PsiElement lastElement,
                                                boolean down);

  protected static LineRange expandLineRangeToPsi(@NotNull LineRange range,
                                                  @NotNull Editor editor,
                                                  @NotNull PsiFile file,
                                                  @NotNull PsiElement first,
                                                  @NotNull PsiElement last) {
    // Non-comment leaves such as keywords or names are replaced by their parent construct, while
    // comments are kept as they are.
    first = firstNotLeafElement(first);
    last = firstNotLeafElement(last);

    int endOffset = last.getTextRange().getEndOffset();
    Document document = editor.getDocument();
    // The PSI reaching past the document end is only expected if the document is uncommitted or
    // out of sync, so both conditions are asserted.
    if (endOffset > document.getTextLength()) {
      assert !PsiDocumentManager.getInstance(file.getProject()).isUncommited(document);
      assert PsiDocumentManagerImpl.checkConsistency(file, document);
    }
    int endLine = Math.min(editor.offsetToLogicalPosition(endOffset).line + 1, document.getLineCount());
    endLine = Math.max(endLine, range.endLine);

    PsiElement comment = getElementPhpDoc(first);
    first = comment == null ? first : comment;
    int startLine = Math.min(range.startLine, editor.offsetToLogicalPosition(first.getTextRange().getStartOffset()).line);
    LineRange expandedRange = new LineRange(startLine, endLine);
    expandedRange.firstElement = first;
    expandedRange.lastElement = last;

    return expandedRange;
  }

  private static PsiElement firstNotLeafElement(@NotNull PsiElement element) {
    return !(element instanceof PsiComment) && element instanceof LeafPsiElement ? element.getParent() : element;
  }

  @Override
  public void beforeMove(@NotNull Editor editor, @NotNull StatementUpDownMover.MoveInfo info, boolean down) {
    // Automatic indenting of the source and target is turned off here; afterMove re-indents once
    // the text is in place.
    info.indentSource = false;
    info.indentTarget = false;
  }

  @Override
  public void afterMove(@NotNull Editor editor, @NotNull PsiFile file, @NotNull StatementUpDownMover.MoveInfo info, boolean down) {
    CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(file.getProject());
    // The whole second range is re-indented, but from the first range only the element found at
    // its start offset is.
    codeStyleManager.adjustLineIndent(file, new TextRange(info.range2.getStartOffset(), info.range2.getEndOffset()));
    PsiElement element = file.findElementAt(info.range1.getStartOffset());
    if (element == null) return;
    codeStyleManager.adjustLineIndent(file, element.getTextRange());
  }

  @Nullable
  protected static PsiElement getElementPhpDoc(@NotNull PsiElement target) {
    // For field and constant groups, the doc comment is taken from the group's first Field. A
    // group with no Field children yields null.
    if (PhpPsiUtil.isOfType(target, PhpElementTypes.CLASS_FIELDS) || PhpPsiUtil.isOfType(target, PhpElementTypes.CLASS_CONSTANTS)) {
      List<Field> field = PhpPsiUtil.getChildren(target, Field.INSTANCEOF);
      return field == null || field.isEmpty() ? null : field.get(0).getDocComment();
    }
    return target instanceof PhpNamedElement ? ((PhpNamedElement)target).getDocComment() : null;
  }

  @Nullable
  protected static PsiElement firstNonWhiteLeafElement(int offset, @NotNull PsiFile file) {
    PsiElement element = firstNonWhiteElement(offset, file, true);
    return element == null ? null : getFirstLeafChild(element);
  }

  @NotNull
  protected static PsiElement getFirstLeafChild(@NotNull PsiElement element) {
    // Follows first children down until none remains and returns the deepest one; a leaf returns
    // itself.
    PsiElement prev = element;
    while (element != null) {
      prev = element;
      element = element.getFirstChild();
    }
    return prev;
  }

  @NotNull
  private static PsiElement getLastLeafChild(@NotNull PsiElement element) {
    // Same descent as getFirstLeafChild, but along last children, giving the deepest last leaf.
    PsiElement prev = element;
    while (element != null) {
      prev = element;
      element = element.getLastChild();
    }
    return prev;
  }
}
