package com.jetbrains.php;

import com.intellij.lexer.Lexer;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.search.IndexPatternBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;

import org.jetbrains.annotations.Nullable;

/**
 * Indexing support is given only for PHP files. Other files get null.
 */
public class PhpIndexPatternBuilder implements IndexPatternBuilder {
  @Nullable
  @Override
  public Lexer getIndexingLexer(PsiFile file) {
    if (file instanceof PhpFile) {
      // A new lexer is made on every call, so separate indexing runs never share lexer state.
      // The highlighting lexer's base, without its doc comment layer (the former "false" flag).
      return new PhpLexer(true);
    }
    return null;
  }

  @Nullable
  @Override
  public TokenSet getCommentTokenSet(PsiFile file) {
    if (file instanceof PhpFile) {
      return PhpElementTypes.tsCOMMENTS;
    }
    return null;
  }

  @Override
  public int getCommentStartDelta(IElementType tokenType) {
    return 0;
  }

  @Override
  public int getCommentEndDelta(IElementType tokenType) {
    return tokenType == PhpTokenTypes.C_STYLE_COMMENT ? "*/".length() : 0;
  }
}
