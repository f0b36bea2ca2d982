/*
 * Decides which PHP statements a text selection covers and offers the nine statement surrounders.
 * getElementsToSurround trims leading whitespace and pulls in a PHPDoc comment that holds the
 * first leaf. It then climbs from that leaf to its enclosing Statement. From there it walks
 * forward through siblings, collecting statements, whitespace and comments while each lies wholly
 * inside the range.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.lang.ASTNode;
import com.intellij.lang.surroundWith.SurroundDescriptor;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpStatementSurroundDescriptor implements SurroundDescriptor {
  /**
   * One shared instance of each surrounder; getSurrounders hands out this same array on every
   * call.
   */
  private static final Surrounder[] SURROUNDERS = new Surrounder[] {
    new PhpBlockSurrounder(), new PhpIfSurrounder(), new PhpIfElseSurrounder(),
    new PhpWhileSurrounder(), new PhpDoWhileSurrounder(),
    new PhpForSurrounder(), new PhpForeachSurrounder(),
    new PhpTryCatchSurrounder(), new PhpFunctionSurrounder()};

  @NotNull
  public PsiElement[] getElementsToSurround(PsiFile file, int startOffset, int endOffset) {
    PsiElement element1 = file.findElementAt(startOffset);
    // endOffset is exclusive, so the leaf at endOffset - 1 is the last selected character.
    PsiElement element2 = file.findElementAt(endOffset - 1);

    TextRange range = new TextRange(startOffset, endOffset);
    if (element1 == null || element2 == null) return PsiElement.EMPTY_ARRAY;
    // Trimming happens only when the start is whitespace. If the end is the same whitespace leaf,
    // the selection is blank and nothing is returned. Otherwise both ends step inward to their
    // neighbours, and the range shrinks to the span between them, e.g. "\n  $a=1;\n" narrows to
    // "$a=1;".
    if (element1 instanceof PsiWhiteSpace) {
      if (element2 instanceof PsiWhiteSpace) {
        if (element1 == element2) {
          return PsiElement.EMPTY_ARRAY;
        }
        else {
          element2 = element2.getPrevSibling();
        }
      }
      element1 = element1.getNextSibling();
      if (element1 == null || element2 == null) {
        return PsiElement.EMPTY_ARRAY;
      }
      range = new TextRange(element1.getTextRange().getStartOffset(), element2.getTextRange().getEndOffset());
    }

    // check if we need to add phpdoc comment
    PsiElement parent = element1.getParent();
    // If the first leaf sits inside a PHPDoc comment, the comment itself becomes the start, so the
    // doc moves together with the statement it documents.
    if (parent != null && parent instanceof PhpDocComment) {
      element1 = parent;
    }

    final List<PsiElement> elements = new ArrayList<PsiElement>();
    PsiElement currElement = element1;
    // Any element that is neither a statement nor whitespace/comment is replaced by its enclosing
    // Statement. The walk stops at the first element not wholly inside the range. Example: a range
    // over `$a=1; $b=2;` starting at leaf `$a` climbs to `$a=1;`, adds it and the whitespace after
    // it, then adds `$b=2;`. If the climb reaches a statement larger than the range, the result is
    // empty.
    while (currElement != null) {
      if (!isWhitespaceOrComment(currElement) && !(currElement instanceof Statement)) {
        currElement = PsiTreeUtil.getParentOfType(currElement, Statement.class);
      }
      if (currElement == null || !range.contains(currElement.getTextRange())) {
        break;
      }
      elements.add(currElement);
      currElement = currElement.getNextSibling();
    }
    return PsiUtilCore.toPsiElementArray(elements);
  }

  /**
   * True for whitespace, PHPDoc comments, and line or C-style comments; these are collected as
   * they are, without climbing to a Statement.
   */
  private static boolean isWhitespaceOrComment(PsiElement element) {
    if (element instanceof PsiWhiteSpace) return true;
    else if (element instanceof PhpDocComment) return true;
    final ASTNode node = element.getNode();
    assert node != null;
    IElementType elType = node.getElementType();
    if (elType == PhpTokenTypes.LINE_COMMENT) return true;
    if (elType == PhpTokenTypes.C_STYLE_COMMENT) return true;
    return false;
  }

  @NotNull
  public Surrounder[] getSurrounders() {
    return SURROUNDERS;
  }

  /**
   * Returns false, so this descriptor does not claim the selection exclusively.
   */
  public boolean isExclusive() {
    return false;
  }
}
