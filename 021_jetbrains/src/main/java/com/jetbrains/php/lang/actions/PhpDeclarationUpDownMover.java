/*
 * Moves PHP declarations up or down in the editor as whole units: methods, classes, namespaces,
 * groups of class fields or constants, and comments or use lists placed directly in a class.
 * configureMoveRange takes the selected PSI range, lifts each end to its enclosing declaration
 * through getParentDeclarationElement, and widens the moved line range to cover both.
 * configureTargetRange then picks the neighbouring declaration in the move direction as the block
 * to swap with. A PhpDoc comment counts as the declaration it documents, so documentation travels
 * with its owner.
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
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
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
                                       @NotNull PsiElement startElement,
                                       @NotNull PsiElement endElement,
                                       boolean down) {

    PsiElement commonParent = PsiTreeUtil.findCommonParent(startElement, endElement);
    // The selection's start and end elements are narrowed to the children of their common parent,
    // so both ends sit at the same tree level.
    final Pair<PsiElement, PsiElement> elements = getElementRange(commonParent, startElement, endElement);

    PsiElement firstToMove = getParentDeclarationElement(elements.getFirst());
    PsiElement lastToMove = getParentDeclarationElement(elements.getSecond());

    // If either end is not inside a declaration, false is returned and no move range is set.
    if (firstToMove == null || lastToMove == null) return false;

    info.toMove = expandLineRangeToPsi(info.toMove, editor, file, firstToMove, lastToMove);
    // toMove2 may be null when the neighbour in the move direction is not a declaration.
    info.toMove2 = configureTargetRange(info.toMove, editor, down);

    return true;
  }

  @Nullable
  protected PsiElement getParentDeclarationElement(@NotNull PsiElement element) {
    // A caret on the opening or closing brace of a body resolves to the GroupStatement, whose
    // parent is the method or class when it is a declaration.
    if (PhpPsiUtil.isOfType(element, PhpTokenTypes.chLBRACE) || PhpPsiUtil.isOfType(element, PhpTokenTypes.chRBRACE)) {
      PsiElement groupElement = PhpPsiUtil.getParentByCondition(element, GroupStatement.INSTANCEOF);
      if (groupElement != null && isDeclaration(groupElement.getParent())) {
        return groupElement.getParent();
      }
    }


    PsiElement statement = getDeclarationElement(element);

    // Falls back exactly one level up, so a token directly inside a declaration, such as a
    // method's name, maps to that declaration; deeper elements yield null.
    return statement != null ? statement : (element.getParent() != null ? getDeclarationElement(element.getParent()) : null);
  }

  protected PsiElement getDeclarationElement(@NotNull PsiElement element) {
    if (element instanceof PhpDocComment) {
      PsiElement owner = ((PhpDocComment)element).getOwner();
      // A doc comment is replaced by its owner, but a Field is replaced by its parent, the
      // CLASS_FIELDS group, because fields move as a group; an unowned doc comment is checked as
      // itself.
      element = owner != null ? (owner instanceof Field ? owner.getParent() : owner) : element;
    }

    return isDeclaration(element) ? element : null;
  }

  protected boolean isDeclaration(@NotNull PsiElement element) {
    return (element instanceof Method ||
            element instanceof PhpClass ||
            element instanceof PhpNamespace ||
            (element instanceof PsiComment && element.getParent() instanceof PhpClass) ||
            (element instanceof PhpUseList && element.getParent() instanceof PhpClass) ||
            PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_FIELDS) ||
            PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_CONSTANTS));
  }

  @Nullable
  protected LineRange configureTargetRange(@NotNull LineRange toMove, @NotNull Editor editor, boolean down) {
    // The neighbour is the next sibling after the last moved element when moving down, or the
    // previous sibling before the first when moving up.
    PsiElement nextSibling = down
                             ? PhpPsiUtil.getNextSiblingIgnoreWhitespace(toMove.lastElement, true)
                             : PhpPsiUtil.getPrevSiblingIgnoreWhitespace(toMove.firstElement, true);


    nextSibling = nextSibling != null ? getDeclarationElement(nextSibling) : null;

    if (nextSibling != null) {
      // The end position is read before a PhpDoc may replace nextSibling, so the range runs from
      // the doc's start to the declaration's end.
      LogicalPosition nextSiblingEndPos = editor.offsetToLogicalPosition(nextSibling.getTextRange().getEndOffset());

      PsiElement elementPhpDoc = getElementPhpDoc(nextSibling);

      nextSibling = elementPhpDoc != null ? elementPhpDoc : nextSibling;
      LogicalPosition nextSiblingStartPos = editor.offsetToLogicalPosition(nextSibling.getTextRange().getStartOffset());

      return  new LineRange(nextSiblingStartPos.line, Math.min(editor.getDocument().getLineCount(), nextSiblingEndPos.line+1));
    }
    
    return null;
  }
}
