/*
 * Moves whole PHP declarations up or down as units: methods, classes, namespaces, field and
 * constant groups, and comments or use lists that sit directly in a class. The base mover passes
 * the first and last leaf of the selected lines to configureMoveRange. That method climbs from
 * each leaf to its declaration and widens the moved lines to cover both declarations and the
 * leading doc comment. It then picks the declaration next to the range as the swap target.
 */
package com.jetbrains.php.lang.actions;

import com.intellij.codeInsight.editorActions.moveUpDown.LineRange;
import com.intellij.codeInsight.editorActions.moveUpDown.StatementUpDownMover;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpUseList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDeclarationUpDownMover extends PhpStatementUpDownBaseMover {

  @Override
  protected boolean configureMoveRange(@NotNull Editor editor,
                                       @NotNull PsiFile file,
                                       @NotNull StatementUpDownMover.MoveInfo info,
                                       @NotNull PsiElement firstElement,
                                       @NotNull PsiElement lastElement,
                                       boolean down) {
    PsiElement parent = PsiTreeUtil.findCommonParent(firstElement, lastElement);
    // Reduces the two leaves to the elements under their common parent, so each end can then be
    // lifted to its declaration.
    Pair<PsiElement, PsiElement> elementRange = getElementRange(parent, firstElement, lastElement);
    PsiElement first = getParentDeclarationElement(elementRange.getFirst());
    PsiElement last = getParentDeclarationElement(elementRange.getSecond());

    // If either end lies in no declaration, the mover is not available for these lines.
    if (first == null || last == null) {
      return false;
    }

    info.toMove = expandLineRangeToPsi(info.toMove, editor, file, first, last);
    // The target may be null when no declaration is adjacent, yet true is still returned for the
    // range found above.
    info.toMove2 = configureTargetRange(info.toMove, editor, down);
    return true;
  }

  @Nullable
  protected PsiElement getParentDeclarationElement(@NotNull PsiElement element) {
    PsiElement statement = getDeclarationElement(element);

    // The parent is tried only once. For example, a token inside a doc comment reaches its
    // declaration through its parent PhpDocComment.
    return statement == null && element.getParent() != null ? getDeclarationElement(element.getParent()) : statement;
  }

  protected PsiElement getDeclarationElement(@NotNull PsiElement element) {
    if (element instanceof PhpDocComment) {
      PsiElement owner = ((PhpDocComment)element).getOwner();
      // A doc comment stands for its owner. For a Field, the owner's parent is taken instead,
      // because isDeclaration accepts the CLASS_FIELDS group and not a single Field. A comment
      // with no owner is kept and must then pass isDeclaration itself.
      element = owner == null ? element : owner instanceof Field ? owner.getParent() : owner;
    }
    return isDeclaration(element) ? element : null;
  }

  protected boolean isDeclaration(@NotNull PsiElement element) {
    return element instanceof Method ||
           element instanceof PhpClass ||
           element instanceof PhpNamespace ||
           (element instanceof PsiComment && element.getParent() instanceof PhpClass) ||
           (element instanceof PhpUseList && element.getParent() instanceof PhpClass) ||
           PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_FIELDS) ||
           PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_CONSTANTS);
  }

  @Nullable
  protected LineRange configureTargetRange(@NotNull LineRange toMove, @NotNull Editor editor, boolean down) {
    // The neighbour is the sibling just past the last moved element when moving down, or just
    // before the first when moving up; whitespace is skipped.
    PsiElement targetElement = down ? PhpPsiUtil.getNextSiblingIgnoreWhitespace(toMove.lastElement, true)
                                    : PhpPsiUtil.getPrevSiblingIgnoreWhitespace(toMove.firstElement, true);
    PsiElement target = targetElement == null ? null : getDeclarationElement(targetElement);

    if (target != null) {
      // The end is read before the target is swapped for its doc comment, so the range runs from
      // the comment's first line to the declaration's last line.
      LogicalPosition endPosition = editor.offsetToLogicalPosition(target.getTextRange().getEndOffset());
      PsiElement comment = getElementPhpDoc(target);
      target = comment == null ? target : comment;
      LogicalPosition startPosition = editor.offsetToLogicalPosition(target.getTextRange().getStartOffset());
      return new LineRange(startPosition.line, Math.min(editor.getDocument().getLineCount(), endPosition.line + 1));
    }
    return null;
  }

}
