/*
 * Highlighting lexer for PHP text, layered over a merging flex-based PHP lexer. Doc comments are
 * lexed again by a PhpDoc layer that stops after the comment end, and double- and single-quoted
 * strings by string-literal lexers. When a thread-local switch is on at construction, doc comment
 * data is also lexed by an HTML lexer. Before that, a merging adapter folds runs of ordinary doc
 * tokens into single comment-data tokens. Restarting in state 12 reloads the heredoc tag name into
 * the flex lexer from earlier tokens.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.ide.highlighter.HighlighterFactory;
import com.intellij.lexer.DelegateLexer;
import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.FlexLexer;
import com.intellij.lexer.HtmlLexer;
import com.intellij.lexer.LayeredLexer;
import com.intellij.lexer.Lexer;
import com.intellij.lexer.MergeFunction;
import com.intellij.lexer.MergingLexerAdapter;
import com.intellij.lexer.RestartableLexer;
import com.intellij.lexer.TokenIterator;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.search.LexerEditorHighlighterLexer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocLexer;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.lexer.PhpLexer;
import com.jetbrains.php.lang.lexer.PhpStringLiteralLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.lexer._PhpLexer;

import java.util.Collection;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class PhpHighlightingLexer extends LayeredLexer implements RestartableLexer {

  public PhpHighlightingLexer() {
    this(null, null);
  }

  @Override
  public int getStartState() {
    return 0;
  }

  @Override
  public boolean isRestartableState(int state) {
    return state == 2 || state == 6 || state == 12;
  }

  @Override

  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState, final TokenIterator tokenIterator) {
    // The bound check ensures a token exists after the initial index, so getState(idx + 1) stays
    // in range for every idx scanned.
    if (initialState == 12 && tokenIterator.initialTokenIndex() + 1 < tokenIterator.getTokenCount()) {
      // Recover the heredoc tag name from the nearest preceding heredoc start token
      String tagName = null;
      for (int idx = tokenIterator.initialTokenIndex(); idx >= 0; --idx) {
        // The nearest heredoc start going backwards whose following token is in state 16 supplies
        // the name.
        if (tokenIterator.getType(idx) == PhpTokenTypes.HEREDOC_START &&
            tokenIterator.getState(idx + 1) == 16) {
          tagName = buffer.subSequence(tokenIterator.getStartOffset(idx), tokenIterator.getEndOffset(idx)).toString();
          // Text starting with '<' loses three characters (<<<EOT becomes EOT), any other text
          // loses four, and the rest is trimmed.
          tagName = tagName.substring(tagName.charAt(0) == '<' ? 3 : 4).trim();
          break;
        }
      }
      // Needs the delegate to be a MergingLexerAdapter over a FlexAdapter, as the default
      // constructor builds; the name is set, null if none was found, before lexing restarts.
      final FlexLexer flexLexer = ((FlexAdapter)((MergingLexerAdapter)myDelegate).getDelegate()).getFlex();
      if (flexLexer instanceof _PhpLexer) ((_PhpLexer)flexLexer).getHdManager().setCurrentTagName(tagName);
    }

    super.start(buffer, startOffset, endOffset, initialState);
  }

  private static final Collection<String> GENERIC_ARRAYS_NAMES = Set.of(
    "array", "list", "iterable", "non-empty-array", "non-empty-list");

  /**
   * Read only in the constructor, so a lexer keeps its layer setup whatever the value becomes
   * later; each thread starts at true.
   */
  private static final ThreadLocal<Boolean> ourEnableHtmlLayerOnPhpDocs = ThreadLocal.withInitial(() -> Boolean.TRUE);

  /**
   * Restores the previous value in finally, so nested calls and exceptions leave the outer setting
   * intact.
   */
  private static <T> T computeWithDisableHtmlLayersOnPhpDocs(Supplier<T> runnable) {
    final Boolean oldValue = ourEnableHtmlLayerOnPhpDocs.get();
    try {
      ourEnableHtmlLayerOnPhpDocs.set(Boolean.FALSE);
      return runnable.get();
    }
    finally {
      ourEnableHtmlLayerOnPhpDocs.set(oldValue);
    }
  }

  private static void runWithDisableHtmlLayersOnPhpDocs(Runnable runnable) {
    computeWithDisableHtmlLayersOnPhpDocs(() -> {
      runnable.run();
      return null;
    });
  }

  public PhpHighlightingLexer(Project project, final Lexer delegate) {
    super(delegate == null
          ? new MergingLexerAdapter(new FlexAdapter(new _PhpLexer(true, true, true)), PhpLexer.ourTokensToMerge)
          : delegate);

    // With HTML enabled, ordinary doc tokens are merged into comment data first, so one HTML token
    // run can span them.
    final LayeredLexer phpDocLexer =
      isOurHtmlLayerOnPhpDocEnabled() ? new LayeredLexer(new MyMergingPhpDocTokensIntoCommentDataLexer(new PhpDocLexer()))
                                      : new LayeredLexer(new PhpDocLexer());
    registerSelfStoppingLayer(phpDocLexer, new IElementType[]{PhpDocStubElementTypes.DOC_COMMENT},
                              new IElementType[]{PhpDocTokenTypes.DOC_COMMENT_END});
    if (isOurHtmlLayerOnPhpDocEnabled()) {
      final Lexer htmlHighlightingLexer = getHtmlHighlightingLexer();
      phpDocLexer.registerLayer(htmlHighlightingLexer, new IElementType[]{PhpDocTokenTypes.DOC_COMMENT_DATA});
    }

    registerLayer(new PhpStringLiteralLexer(PhpTokenTypes.STRING_LITERAL, 2), new IElementType[]{PhpTokenTypes.STRING_LITERAL});
    registerLayer(new PhpStringLiteralLexer(PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, 1),
                  new IElementType[]{PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE});
  }

  private static boolean isOurHtmlLayerOnPhpDocEnabled() {
    return ourEnableHtmlLayerOnPhpDocs.get() == Boolean.TRUE;
  }

  private static Lexer getHtmlHighlightingLexer() {
    return new HtmlLexer(true);
  }

  @Override
  public IElementType getTokenType() {
    // Only doc identifiers and tag names are swapped for their editor-specific types.
    IElementType tokenType = super.getTokenType();
    if (tokenType == PhpDocTokenTypes.DOC_IDENTIFIER) {
      tokenType = PhpDocTokenTypes.DOC_IDENTIFIER_FOR_EDITOR;
    }
    else if (tokenType == PhpDocTokenTypes.DOC_TAG_NAME) {
      tokenType = PhpDocTokenTypes.DOC_TAG_NAME_FOR_EDITOR;
    }
    return tokenType;
  }

  public static @NotNull Lexer createLexerEditorHighlighterWithDisabledHtmlLayersOnPhpDocs(@NotNull Project project,
                                                                                           @NotNull VirtualFile virtualFile) {
    @SuppressWarnings("UnnecessaryLocalVariable")
    @NotNull Lexer lexer = computeWithDisableHtmlLayersOnPhpDocs(() -> {
      final EditorHighlighter highlighter = HighlighterFactory.createHighlighter(project, virtualFile);
      return new DelegateLexer(new LexerEditorHighlighterLexer(highlighter, false)) {
        @Override
        public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
          runWithDisableHtmlLayersOnPhpDocs(() -> super.start(buffer, startOffset, endOffset, initialState));
        }
      };
    });
    return lexer;
  }

  private static final class MyMergingPhpDocTokensIntoCommentDataLexer extends MergingLexerAdapter {
    private MyMergingPhpDocTokensIntoCommentDataLexer(Lexer original) {
      super(original, TokenSet.EMPTY);
    }

    private static boolean endOfDocTagLine(Lexer lexer) {
      return lexer.getTokenType() == PhpDocTokenTypes.DOC_WHITESPACE && lexer.getTokenText().indexOf('\n') >= 0;
    }

    private static boolean applicableState(int state, IElementType tokenType) {
      // State 8 always allows merging, state 2 allows it unless the first token is a tag name, and
      // every other state never does.
      if (state == 8) {
        return true;
      }

      if (state == 2) {
        return tokenType != PhpDocTokenTypes.DOC_TAG_NAME;
      }

      return false;
    }

    private static boolean canMergeTokenIntoCommentData(Lexer originalLexer) {
      IElementType tokenType = originalLexer.getTokenType();

      // Tag names, opening braces and parentheses, leading asterisks, line-ending whitespace and
      // end of input (a null type) all stop a merged run.
      return tokenType != null && tokenType != PhpDocTokenTypes.DOC_TAG_NAME
             && tokenType != PhpDocTokenTypes.DOC_LBRACE && tokenType != PhpDocTokenTypes.DOC_LPAREN
             && tokenType != PhpDocTokenTypes.DOC_COMMENT_LEADING_ASTERISK
             && tokenType != PhpDocTokenTypes.DOC_LEADING_ASTERISK
             && !endOfDocTagLine(originalLexer);
    }

    private static boolean invalidLineStartText(String s) {
      return "public".equals(s) || "protected".equals(s) || "private".equals(s) || GENERIC_ARRAYS_NAMES.contains(s);
    }

    /**
     * Per-instance state: once set, the rest of the line stays unmerged until a comment end, a doc
     * variable or line-ending whitespace clears it.
     */
    private boolean myInapplicableLine = false;

    private final MergeFunction myMergeFunction =
      (type, originalLexer) -> {
        final IElementType tokenType = originalLexer.getTokenType();
        if (tokenType == PhpDocTokenTypes.DOC_COMMENT_END
            || tokenType == PhpDocTokenTypes.DOC_VARIABLE
            || endOfDocTagLine(originalLexer)) {
          myInapplicableLine = false;
          return type;
        }

        if (myInapplicableLine || !applicableState(originalLexer.getState(), type)) {
          return type;
        }

        if (canMergeTokenIntoCommentData(originalLexer)) {
          // A visibility keyword or array type name as the next token marks the line and returns
          // the token unmerged.
          if (invalidLineStartText(originalLexer.getTokenText())) {
            myInapplicableLine = true;
            return type;
          }

          // For example, a first token followed by two mergeable ones yields one DOC_COMMENT_DATA
          // token covering all three.
          do {
            originalLexer.advance();
          }
          while (canMergeTokenIntoCommentData(originalLexer));

          return PhpDocTokenTypes.DOC_COMMENT_DATA;
        }

        return type;
      };

    public MergeFunction getMergeFunction() {
      return myMergeFunction;
    }
  }
}
