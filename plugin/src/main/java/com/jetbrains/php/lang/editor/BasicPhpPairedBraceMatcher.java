/*
 * Matches PHP brace pairs for the editor, choosing between two pair tables by the
 * "php.brace.alt.syntax" registry flag. With the flag off, everything defers to
 * PairedBraceMatcherAdapter over PAIRS. With it on, ALT_PAIRS also treats a colon as an opening
 * brace closed by else, elseif or an end keyword, and isLBraceToken and isRBraceToken scan the
 * highlighter iterator backwards to tell block colons from ternary, case, default and function
 * colons. Each scan steps back at most 51 tokens and then advances the same number, which leaves
 * the iterator where it was. The inner matcher supplies the pairs, decides where closing braces
 * may be auto-inserted, and finds where a braced construct starts using a caller-supplied
 * group-statement test.
 */
package com.jetbrains.php.lang.editor;

import com.intellij.codeInsight.highlighting.PairedBraceMatcherAdapter;
import com.intellij.lang.BracePair;
import com.intellij.lang.PairedBraceMatcher;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class BasicPhpPairedBraceMatcher extends PairedBraceMatcherAdapter {
  /**
   * Used when the registry flag is off; only the curly brace pair is structural, and PHP
   * open/close tags and attribute starts pair with their closers.
   */
  private static final BracePair[] PAIRS = {
    // Standard brace pairs
    new BracePair(PhpTokenTypes.chLPAREN, PhpTokenTypes.chRPAREN, false),
    new BracePair(PhpTokenTypes.chLBRACKET, PhpTokenTypes.chRBRACKET, false),
    new BracePair(PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE, true),
    new BracePair(PhpTokenTypes.DOLLAR_LBRACE, PhpTokenTypes.chRBRACE, false),

    // Regular tags
    new BracePair(PhpTokenTypes.PHP_OPENING_TAG, PhpTokenTypes.PHP_CLOSING_TAG, false),
    new BracePair(PhpTokenTypes.PHP_ECHO_OPENING_TAG, PhpTokenTypes.PHP_CLOSING_TAG, false),
    new BracePair(PhpTokenTypes.ATTRIBUTE_START, PhpTokenTypes.chRBRACKET, false),

    // PhpDoc brace pairs
    new BracePair(PhpDocTokenTypes.DOC_LBRACE, PhpDocTokenTypes.DOC_RBRACE, false),
    new BracePair(PhpDocTokenTypes.DOC_LPAREN, PhpDocTokenTypes.DOC_RPAREN, false)
  };

  /**
   * Used when the flag is on; the colon pairs with each alternative-syntax closer, and the PHP tag
   * and PhpDoc pairs are absent.
   */
  private static final BracePair[] ALT_PAIRS = {
    // Standard brace pairs
    new BracePair(PhpTokenTypes.chLPAREN, PhpTokenTypes.chRPAREN, false),
    new BracePair(PhpTokenTypes.chLBRACKET, PhpTokenTypes.chRBRACKET, false),
    new BracePair(PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE, true),

    // Alternative syntax matching
    new BracePair(PhpTokenTypes.opCOLON, PhpTokenTypes.kwELSE, true),
    new BracePair(PhpTokenTypes.opCOLON, PhpTokenTypes.kwELSEIF, true),
    new BracePair(PhpTokenTypes.opCOLON, PhpTokenTypes.kwENDIF, true),
    new BracePair(PhpTokenTypes.opCOLON, PhpTokenTypes.kwENDFOR, true),
    new BracePair(PhpTokenTypes.opCOLON, PhpTokenTypes.kwENDFOREACH, true),
    new BracePair(PhpTokenTypes.opCOLON, PhpTokenTypes.kwENDWHILE, true),
    new BracePair(PhpTokenTypes.opCOLON, PhpTokenTypes.kwENDSWITCH, true),
    new BracePair(PhpTokenTypes.opCOLON, PhpTokenTypes.kwENDDECLARE, true),
    new BracePair(PhpTokenTypes.DOLLAR_LBRACE, PhpTokenTypes.chRBRACE, false),
    new BracePair(PhpTokenTypes.ATTRIBUTE_START, PhpTokenTypes.chRBRACKET, false),
  };

  /**
   * The callback tells getCodeConstructStart when a brace's parent element is only a grouping node
   * whose own parent starts the construct.
   */
  public BasicPhpPairedBraceMatcher(Function<PsiElement, Boolean> isGroupStatement) {
    super(new MyPairedBraceMatcher(isGroupStatement), PhpLanguage.INSTANCE);
  }

  @Override
  public boolean isLBraceToken(@NotNull HighlighterIterator iterator, @NotNull CharSequence fileText, @NotNull FileType fileType) {
    if (!altSyntaxEnabled()) {
      return super.isLBraceToken(iterator, fileText, fileType);
    }

    if (iterator.getTokenType() != PhpTokenTypes.opCOLON) {
      return super.isLBraceToken(iterator, fileText, fileType);
    }

    // Stays true if the scan reaches the start of the text or the 51-token limit without meeting a
    // deciding keyword.
    boolean result = true;
    int count = 0;

    do {
      iterator.retreat();
      count++;

      if (iterator.atEnd()) {
        break;
      }

      IElementType tokenType = iterator.getTokenType();

      // A preceding switch, else, elseif or if marks a block colon; in "if ($a):" stepping back
      // over ")", "$a" and "(" reaches if and returns true.
      if (tokenType == PhpTokenTypes.kwSWITCH || tokenType == PhpTokenTypes.kwELSE || tokenType == PhpTokenTypes.kwELSEIF ||
          tokenType == PhpTokenTypes.kwIF) {
        break;
      }
      // ? : -- ternary
      // case ):   default:  function():
      else if (tokenType == PhpTokenTypes.kwCASE || tokenType == PhpTokenTypes.kwDEFAULT || tokenType == PhpTokenTypes.kwFUNCTION) {
        result = false;
        break;
      }
      else if (tokenType == PhpTokenTypes.opQUEST) {
        result = false;
        break;
      }
    }
    while (count <= 50);

    // Undoes every retreat, including one that ran past the start, so callers see the iterator
    // unchanged; isRBraceToken relies on this when it calls isLBraceToken mid-scan.
    while (count-- > 0) {
      iterator.advance();
    }

    return result;
  }

  @Override
  public boolean isRBraceToken(@NotNull HighlighterIterator iterator, @NotNull CharSequence fileText, @NotNull FileType fileType) {
    if (!altSyntaxEnabled()) {
      return super.isRBraceToken(iterator, fileText, fileType);
    }

    // An else/elseif closes a colon block when an opening colon is reached first; an earlier "}" or
    // "if" shows it follows a braced body or begins a new condition.
    if (iterator.getTokenType() != PhpTokenTypes.kwELSE && iterator.getTokenType() != PhpTokenTypes.kwELSEIF) {
      return super.isRBraceToken(iterator, fileText, fileType);
    }

    // Stays true if the start of the text or the 51-token limit is reached first.
    boolean result = true;
    int count = 0;

    do {
      iterator.retreat();
      count++;

      if (iterator.atEnd()) {
        break;
      }

      IElementType tokenType = iterator.getTokenType();

      // The nested isLBraceToken call restores the iterator itself, so count still matches the
      // retreats made here; in "if ($a): x; else:" stepping back from else over ";" and "x"
      // reaches a block colon, so else closes it.
      if (tokenType == PhpTokenTypes.opCOLON && isLBraceToken(iterator, fileText, fileType)) {
        break;
      }
      if (tokenType == PhpTokenTypes.chRBRACE || tokenType == PhpTokenTypes.kwIF) {
        result = false;
        break;
      }
    }
    while (count <= 50);

    while (count-- > 0) {
      iterator.advance();
    }

    return result;
  }

  private static boolean altSyntaxEnabled() {
    return Registry.is("php.brace.alt.syntax", false);
  }

  @Override
  public int getBraceTokenGroupId(@NotNull IElementType tokenType) {
    int id = super.getBraceTokenGroupId(tokenType);

    /*
     * PHP opening and closing tags get a group id different from the one of the other braces.
     */
    if (tokenType == PhpTokenTypes.PHP_ECHO_OPENING_TAG || tokenType == PhpTokenTypes.PHP_OPENING_TAG || tokenType == PhpTokenTypes.PHP_CLOSING_TAG) {
      // With a base id of 0 the tags get 1, and with 1 they get 2, so tags never share a group
      // with ordinary braces.
      return getAnyDifferentInt(id);
    }

    return id;
  }

  /**
   * Gets an int different from the given non-negative id; the output is then always either 1 or 2.
   *
   * @return 1 or 2
   */
  private static int getAnyDifferentInt(final int id) {
    return (id % 2) + 1;
  }

  private static class MyPairedBraceMatcher implements PairedBraceMatcher {
    private final Function<PsiElement, Boolean> myIsGroupStatement;

    MyPairedBraceMatcher(Function<PsiElement, Boolean> isGroupStatement) {
      myIsGroupStatement = isGroupStatement;
    }

    @Override
    public BracePair @NotNull [] getPairs() {
      // The flag is read on every call, so toggling it takes effect without recreating the
      // matcher.
      return altSyntaxEnabled() ? ALT_PAIRS : PAIRS;
    }

    @Override
    public boolean isPairedBracesAllowedBeforeType(@NotNull final IElementType lbraceType, @Nullable IElementType tokenType) {
      // Closing braces are auto-inserted only before whitespace, comments, ";", ",", any closing
      // bracket, PhpDoc whitespace or the end of the text (null); before an identifier or any
      // other token they are not.
      if (PhpTokenTypes.WHITE_SPACE == tokenType ||
          PhpTokenTypes.COMMENTS.contains(tokenType) ||
          tokenType == PhpTokenTypes.opSEMICOLON ||
          tokenType == PhpTokenTypes.opCOMMA ||
          tokenType == PhpTokenTypes.chRPAREN ||
          tokenType == PhpTokenTypes.chRBRACKET ||
          tokenType == PhpTokenTypes.chRBRACE ||
          tokenType == PhpDocTokenTypes.DOC_WHITESPACE ||
          null == tokenType) {
        return true;
      }
      else {
        return false;
      }
    }

    @Override
    public int getCodeConstructStart(final PsiFile file, final int openingBraceOffset) {
      // Starts from the parent of the leaf at the brace, climbs one more level when the callback
      // marks that parent as a grouping statement, and returns its start offset; with no leaf, or
      // the file itself at that offset, the brace offset is returned.
      PsiElement element = file.findElementAt(openingBraceOffset);
      if (element != null && !(element instanceof PsiFile)) {
        element = element.getParent();
        if (myIsGroupStatement.apply(element)) {
          element = element.getParent();
        }
        return element.getTextRange().getStartOffset();
      }
      return openingBraceOffset;
    }
  }
}
