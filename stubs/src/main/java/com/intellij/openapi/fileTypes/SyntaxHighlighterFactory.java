// Stand-in for the IDE platform's SyntaxHighlighterFactory: makes the highlighter of a file; a registry by language finds the factory.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;
import com.intellij.lexer.Lexer;
import com.intellij.lexer.LexerBase;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the highlighter of a language from factories registered in a shared concurrent map, trying
 * the language and then each base language in turn and using the first factory found, else a plain
 * highlighter whose lexer yields the range as one PLAIN_TEXT token; a file type that is not a
 * language file type gives null.
 */
public abstract class SyntaxHighlighterFactory {
  private static final Map<Language, SyntaxHighlighterFactory> ourFactories = new ConcurrentHashMap<>();

  @NotNull
  public abstract SyntaxHighlighter getSyntaxHighlighter(@Nullable Project project, @Nullable VirtualFile virtualFile);

  /** Joins a factory to a language, as the host does for each registered factory. */
  public static void register(@NotNull Language language, @NotNull SyntaxHighlighterFactory factory) {
    ourFactories.put(language, factory);
  }

  /** The highlighter of the language, or of the nearest base language that has one, or one that colours nothing. */
  @NotNull
  public static SyntaxHighlighter getSyntaxHighlighter(@NotNull Language language, @Nullable Project project, @Nullable VirtualFile file) {
    for (Language l = language; l != null; l = l.getBaseLanguage()) {
      SyntaxHighlighterFactory factory = ourFactories.get(l);
      if (factory != null) return factory.getSyntaxHighlighter(project, file);
    }
    return new PlainHighlighter();
  }

  @Nullable
  public static SyntaxHighlighter getSyntaxHighlighter(@NotNull FileType fileType, @Nullable Project project, @Nullable VirtualFile file) {
    return fileType instanceof LanguageFileType ? getSyntaxHighlighter(((LanguageFileType)fileType).getLanguage(), project, file) : null;
  }

  /** Gives the whole text as one token and colours nothing. */
  static final class PlainHighlighter implements SyntaxHighlighter {
    @NotNull
    @Override
    public Lexer getHighlightingLexer() {
      return new LexerBase() {
        private CharSequence myBuffer = "";
        private int myStart;
        private int myEnd;
        private int myBufferEnd;

        @Override
        public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
          myBuffer = buffer;
          myStart = startOffset;
          myEnd = myBufferEnd = endOffset;
        }

        @Override
        public int getState() {
          return 0;
        }

        @Override
        public IElementType getTokenType() {
          return myStart < myEnd ? PlainTextTokenTypes.PLAIN_TEXT : null;
        }

        @Override
        public int getTokenStart() {
          return myStart;
        }

        @Override
        public int getTokenEnd() {
          return myEnd;
        }

        @Override
        public void advance() {
          myStart = myEnd;
        }

        @NotNull
        @Override
        public CharSequence getBufferSequence() {
          return myBuffer;
        }

        @Override
        public int getBufferEnd() {
          return myBufferEnd;
        }
      };
    }

    @Override
    public TextAttributesKey @NotNull [] getTokenHighlights(IElementType tokenType) {
      // This stub gives no keys, unlike the platform's plain highlighter, which gives the plain
      // text colour key.
      return TextAttributesKey.EMPTY_ARRAY;
    }
  }
}
