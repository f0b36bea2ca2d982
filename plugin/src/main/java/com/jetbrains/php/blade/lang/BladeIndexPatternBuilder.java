/*
 * Supplies the lexer and comment tokens used to find to-do patterns in Blade files. Tokens come
 * from the PHP highlighting lexer with HTML layers off inside PhpDocs, and Blade's comment token
 * set marks which tokens are comments. Non-Blade files, or files without a virtual file, get null.
 */
package com.jetbrains.php.blade.lang;

import com.intellij.lexer.Lexer;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.search.IndexPatternBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.blade.BladeFileType;
import com.jetbrains.php.blade.psi.BladeTokenTypes;
import com.jetbrains.php.PhpIndexPatternBuilder;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.highlighter.PhpHighlightingLexer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BladeIndexPatternBuilder implements IndexPatternBuilder {
  @Override
  public @Nullable Lexer getIndexingLexer(@NotNull PsiFile file) {
    if (file.getFileType() == BladeFileType.INSTANCE && file.getVirtualFile() != null) {
      return PhpHighlightingLexer.createLexerEditorHighlighterWithDisabledHtmlLayersOnPhpDocs(file.getProject(),
                                                                                              file.getVirtualFile());
    }

    return null;
  }

  @Override
  public @Nullable TokenSet getCommentTokenSet(@NotNull PsiFile file) {
    if (file.getFileType() != BladeFileType.INSTANCE) {
      return null;
    }

    return BladeTokenTypes.COMMENTS;
  }

  @Override
  public int getCommentStartDelta(IElementType tokenType) {
    return 0;
  }

  @Override
  public int getCommentEndDelta(IElementType tokenType) {
    if (tokenType == BladeTokenTypes.COMMENT) {
      // The closing '--}}' of a Blade comment is cut from the searched range, while the start
      // delta stays 0. Tokens of the PHP language use the deltas from PhpIndexPatternBuilder.
      return "--}}".length();
    }

    if (tokenType.getLanguage() == PhpLanguage.INSTANCE) {
      return new PhpIndexPatternBuilder().getCommentEndDelta(tokenType);
    }

    return 0;
  }
}
