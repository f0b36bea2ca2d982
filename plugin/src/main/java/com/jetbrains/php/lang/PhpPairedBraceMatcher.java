/*
 * Tells the editor which PHP tokens pair as braces and where the construct owning a brace starts.
 * Parentheses, brackets and braces pair, and a dollar-brace token is closed by an ordinary right
 * brace; only the two brace pairs are marked structural.
 */
package com.jetbrains.php.lang;

import com.intellij.lang.BracePair;
import com.intellij.lang.PairedBraceMatcher;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.psi.elements.GroupStatement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.lang.lexer.PhpTokenTypes.*;

public class PhpPairedBraceMatcher implements PairedBraceMatcher {
  private static final BracePair[] PAIRS = {
    new BracePair(chLPAREN,chRPAREN, false),
    new BracePair(chLBRACKET,chRBRACKET, false),
    new BracePair(chLBRACE,chRBRACE, true),
    new BracePair(DOLLAR_LBRACE, chRBRACE, true)
  };

  public BracePair[] getPairs() {
    return PAIRS;
  }

  public boolean isPairedBracesAllowedBeforeType(@NotNull IElementType lbraceType, @Nullable IElementType tokenType) {
    // A closing brace is auto-paired only before whitespace, a comment, a semicolon, a comma, any
    // closing bracket, or at the end of input (null).
    return WHITE_SPACE == tokenType || COMMENTS.contains(tokenType) || tokenType == opSEMICOLON || tokenType == opCOMMA || tokenType == chRPAREN || tokenType == chRBRACKET || tokenType == chRBRACE || null == tokenType;
  }

  public int getCodeConstructStart(final PsiFile file, final int openingBraceOffset) {
    final PsiElement element = file.findElementAt(openingBraceOffset);
    if (element != null && !(element instanceof PsiFile)){
      PsiElement parent = element.getParent();
      // For a brace opening a group statement, the start of the statement holding the group is
      // used, e.g. the start of an if rather than of its block.
      if (parent instanceof GroupStatement)
        parent = parent.getParent();
      return parent.getTextRange().getStartOffset();
    }
    // With no element, or only the file, the brace's own offset is used.
    return openingBraceOffset;
  }

}
