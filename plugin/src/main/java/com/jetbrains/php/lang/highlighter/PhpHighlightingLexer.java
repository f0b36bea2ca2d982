/*
 * Builds the editor highlighting lexer for PHP by layering sublexers over a merged flex-based PHP
 * lexer. Doc comments are re-lexed by a PhpDoc lexer, and double- and single-quoted string
 * literals each get their own layer. Inside doc comments, runs of plain text can optionally be
 * merged and re-lexed as HTML. A thread-local flag decides at construction time whether that HTML
 * layer is built, and the static helpers clear the flag around a call and restore it afterwards.
 * Restarting inside a heredoc first recovers the heredoc tag name from earlier tokens.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.ide.highlighter.HighlighterFactory;
import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.lexer.DelegateLexer;
import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.FlexLexer;
import com.intellij.lexer.LayeredLexer;
import com.intellij.lexer.Lexer;
import com.intellij.lexer.MergeFunction;
import com.intellij.lexer.MergingLexerAdapter;
import com.intellij.lexer.RestartableLexer;
import com.intellij.lexer.TokenIterator;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.search.LexerEditorHighlighterLexer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocLexer;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.lexer.PhpLexer;
import com.jetbrains.php.lang.lexer.PhpStringLiteralLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.lexer._PhpLexer;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class PhpHighlightingLexer extends LayeredLexer implements RestartableLexer {

    /**
     * Per-thread switch, true by default; it is read only while a lexer is being constructed, so
     * changing it affects only lexers created afterwards on the same thread.
     */
    private static final ThreadLocal<Boolean> ourEnableHtmlLayerOnPhpDocs = ThreadLocal.withInitial(() -> Boolean.TRUE);

    public PhpHighlightingLexer() {
        this(null, null);
    }

    @Override
    public int getStartState() {
        return 0;
    }

    @Override
    public boolean isRestartableState(int state) {
        // Incremental highlighting may restart lexing only at these three base lexer states; state
        // 12 also needs the heredoc handling in start.
        return state == 2 || state == 6 || state == 12;
    }

    @Override
    public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState, TokenIterator tokenIterator) {
        // Restore the current heredoc tag name so the lexer can restart inside a heredoc
        if (initialState == 12 && tokenIterator.initialTokenIndex() + 1 < tokenIterator.getTokenCount()) {
            String heredocTagName = null;
            // Walks backwards from the restart token to the nearest HEREDOC_START whose next token
            // has state 16. The guard above keeps index + 1 within the token count. If no match is
            // found, null is handed to the heredoc manager.
            for (int index = tokenIterator.initialTokenIndex(); index >= 0; index--) {
                if (tokenIterator.getType(index) == PhpTokenTypes.HEREDOC_START && tokenIterator.getState(index + 1) == 16) {
                    heredocTagName = buffer.subSequence(tokenIterator.getStartOffset(index), tokenIterator.getEndOffset(index)).toString();
                    // Strips the opener from the token text and trims it: with a leading '<' three
                    // characters are dropped, so "<<< EOT" becomes " EOT" and then "EOT";
                    // otherwise four characters are dropped.
                    heredocTagName = heredocTagName.substring(heredocTagName.charAt(0) == '<' ? 3 : 4).trim();
                    break;
                }
            }

            // The cast chain matches the default base lexer built in the constructor; with a base
            // lexer of another shape, these casts throw ClassCastException.
            FlexLexer flex = ((FlexAdapter) ((MergingLexerAdapter) myDelegate).getDelegate()).getFlex();
            if (flex instanceof _PhpLexer) {
                ((_PhpLexer) flex).getHdManager().setCurrentTagName(heredocTagName);
            }
        }
        super.start(buffer, startOffset, endOffset, initialState);
    }

    /**
     * Clears the flag only while the supplier runs; the finally block restores the previous value,
     * so nested calls and exceptions leave the flag as it was.
     */
    private static <T> T computeWithDisableHtmlLayersOnPhpDocs(Supplier<T> runnable) {
        Boolean oldValue = ourEnableHtmlLayerOnPhpDocs.get();
        try {
            ourEnableHtmlLayerOnPhpDocs.set(Boolean.FALSE);
            return runnable.get();
        }
        finally {
            ourEnableHtmlLayerOnPhpDocs.set(oldValue);
        }
    }

    private static void runWithDisableHtmlLayersOnPhpDocs(Runnable runnable) {
        computeWithDisableHtmlLayersOnPhpDocs(() -> { runnable.run(); return null; });
    }

    @NotNull
    public static Lexer createLexerEditorHighlighterWithDisabledHtmlLayersOnPhpDocs(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        return computeWithDisableHtmlLayersOnPhpDocs(() -> {
            // The file's highlighter is created with the flag off, so any PHP highlighting lexer
            // built here omits the HTML layer on doc comments. The wrapper's start also runs with
            // the flag off, so lexers created during start are built the same way.
            EditorHighlighter highlighter = HighlighterFactory.createHighlighter(project, virtualFile);
            return new DelegateLexer(new LexerEditorHighlighterLexer(highlighter, false)) {
                @Override
                public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
                    runWithDisableHtmlLayersOnPhpDocs(() -> super.start(buffer, startOffset, endOffset, initialState));
                }
            };
        });
    }

    private static final class MyMergingPhpDocTokensIntoCommentDataLexer extends MergingLexerAdapter {
        /**
         * Set when a line begins with a visibility keyword or a generic array name; merging then
         * stays off until a line break, a comment end or a doc variable clears it.
         */
        private boolean myInapplicableLine = false;

        /**
         * A comment end, a doc variable or newline whitespace resets the line flag and leaves the
         * token unmerged. Otherwise, in an applicable state, the original lexer is advanced until
         * it reaches a tag name, an asterisk, the end of input or a line end. That whole run
         * becomes one DOC_COMMENT_DATA token for the HTML layer.
         */
        private final MergeFunction myMergeFunction = (type, originalLexer) -> {
            IElementType tokenType = originalLexer.getTokenType();
            if (tokenType == PhpDocTokenTypes.DOC_COMMENT_END || tokenType == PhpDocTokenTypes.DOC_VARIABLE || endOfDocTagLine(originalLexer)) {
                myInapplicableLine = false;
                return type;
            }

            if (myInapplicableLine || !applicableState(originalLexer.getState(), type) || !canMergeTokenIntoCommentData(originalLexer)) {
                return type;
            }

            if (invalidLineStartText(originalLexer.getTokenText())) {
                myInapplicableLine = true;
                return type;
            }
            do {
                originalLexer.advance();
            }
            while (canMergeTokenIntoCommentData(originalLexer));
            return PhpDocTokenTypes.DOC_COMMENT_DATA;
        };

        private MyMergingPhpDocTokensIntoCommentDataLexer(Lexer original) {
            // An empty set turns off the adapter's built-in merging, so only the merge function
            // below joins tokens.
            super(original, TokenSet.EMPTY);
        }

        @Override
        public MergeFunction getMergeFunction() {
            return myMergeFunction;
        }

        /**
         * State 8 accepts any token; state 2 accepts anything but a tag name, so text after a tag
         * merges but the tag itself does not; every other state never merges.
         */
        private static boolean applicableState(int state, IElementType tt) {
            if (state == 8) {
                return true;
            }
            else if (state == 2) {
                return tt != PhpDocTokenTypes.DOC_TAG_NAME;
            }

            return false;
        }

        /**
         * A null token type means end of input, so merging stops there as well.
         */
        private static boolean canMergeTokenIntoCommentData(Lexer originalLexer) {
            IElementType tokenType = originalLexer.getTokenType();
            return tokenType != null &&
                    tokenType != PhpDocTokenTypes.DOC_TAG_NAME &&
                    tokenType != PhpDocTokenTypes.DOC_COMMENT_LEADING_ASTERISK &&
                    tokenType != PhpDocTokenTypes.DOC_LEADING_ASTERISK &&
                    !endOfDocTagLine(originalLexer);
        }

        private static boolean invalidLineStartText(String tokenText) {
            // An exact, case-sensitive comparison against three visibility keywords plus the
            // generic array names.
            return "public".equals(tokenText) ||
                    "protected".equals(tokenText) ||
                    "private".equals(tokenText) ||
                    PhpWorkaroundUtil.getGenericArraysNames().contains(tokenText);
        }
    }

    private static boolean endOfDocTagLine(Lexer lexer) {
        // Only whitespace that contains a newline counts as the end of a doc tag line; plain
        // spaces do not.
        return lexer.getTokenType() == PhpDocTokenTypes.DOC_WHITESPACE && lexer.getTokenText().indexOf('\n') >= 0;
    }

    public PhpHighlightingLexer(Project project, Lexer baseLexer) {
        // Without a caller-supplied lexer, the default merges the flex PHP lexer's output using
        // PhpLexer.ourTokensToMerge.
        super(baseLexer != null ? baseLexer : new MergingLexerAdapter(new FlexAdapter(new _PhpLexer(true, true, true)), PhpLexer.ourTokensToMerge));
        LayeredLexer docLexer = isOurHtmlLayerOnPhpDocEnabled() ? new LayeredLexer(new MyMergingPhpDocTokensIntoCommentDataLexer(new PhpDocLexer())) : new LayeredLexer(new PhpDocLexer());
        // The doc layer starts on each DOC_COMMENT token and stops itself after DOC_COMMENT_END.
        registerSelfStoppingLayer(docLexer,
                new IElementType[]{PhpDocStubElementTypes.DOC_COMMENT}, new IElementType[]{PhpDocTokenTypes.DOC_COMMENT_END});
        // The flag is read again here; it decides both whether the merging wrapper is used and
        // whether HTML re-lexes the merged DOC_COMMENT_DATA.
        if (isOurHtmlLayerOnPhpDocEnabled()) {
            Lexer lexer = getHtmlHighlightingLexer();
            docLexer.registerLayer(lexer, PhpDocTokenTypes.DOC_COMMENT_DATA);
        }
        registerLayer(new PhpStringLiteralLexer(PhpTokenTypes.STRING_LITERAL, 2),
                PhpTokenTypes.STRING_LITERAL);
        registerLayer(new PhpStringLiteralLexer(PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, 1),
                PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE);

    }

    private static boolean isOurHtmlLayerOnPhpDocEnabled() {
        return ourEnableHtmlLayerOnPhpDocs.get() == Boolean.TRUE;
    }

    private static Lexer getHtmlHighlightingLexer() {
        // Looked up without a project or file, so the result is the generic HTML highlighter.
        SyntaxHighlighter htmlHighlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(HtmlFileType.INSTANCE.getLanguage(), null, null);
        return htmlHighlighter.getHighlightingLexer();
    }

    @Override
    public IElementType getTokenType() {
        // Only doc identifiers and tag names are swapped for their editor-specific types; every
        // other token passes through unchanged.
        IElementType type = super.getTokenType();
        if (type == PhpDocTokenTypes.DOC_IDENTIFIER) {
            type = PhpDocTokenTypes.DOC_IDENTIFIER_FOR_EDITOR;
        }
        else if (type == PhpDocTokenTypes.DOC_TAG_NAME) {
            type = PhpDocTokenTypes.DOC_TAG_NAME_FOR_EDITOR;
        }

        return type;
    }
}
