// Stand-in for the IDE platform's LexerEditorHighlighterLexer: a lexer that gives the tokens an editor highlighter sees, here by running its syntax highlighter's lexer.
package com.intellij.psi.impl.search;

import com.intellij.lexer.DelegateLexer;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import org.jetbrains.annotations.NotNull;

public class LexerEditorHighlighterLexer extends DelegateLexer {
  public LexerEditorHighlighterLexer(@NotNull EditorHighlighter highlighter, boolean alreadyInitializedHighlighter) {
    super(lexerOf(highlighter));
  }

  private static Lexer lexerOf(EditorHighlighter highlighter) {
    if (highlighter instanceof LexerEditorHighlighter) {
      return ((LexerEditorHighlighter)highlighter).getSyntaxHighlighter().getHighlightingLexer();
    }
    return SyntaxHighlighterFactory.getSyntaxHighlighter(PlainTextFileType.INSTANCE.getLanguage(), null, null).getHighlightingLexer();
  }
}
