/*
 * Parses the body of a PhpDoc method tag lazily, as a method signature. parse only wraps the text
 * in a LazyParseableElement. When the node is expanded, parseContents lexes the text with a PHP
 * code-fragment lexer inside a merging adapter and hands the tokens to
 * PhpDocMethodSignatureTagParser. The adapter turns the doc tag name after '@' into one identifier
 * token and, inside curly braces, remaps PHP tokens to PhpDoc token types. On each start the
 * adapter uses getDocTagNameEnd to find where the tag name ends.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.Lexer;
import com.intellij.lexer.MergeFunction;
import com.intellij.lexer.MergingLexerAdapterBase;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LazyParseableElement;
import com.intellij.psi.tree.ICustomParsingType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.ILazyParseableElementTypeBase;
import com.intellij.util.CharTable;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocLexer;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocMethodSignatureTagParser;
import com.jetbrains.php.lang.lexer.PhpCodeFragmentLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import org.jetbrains.annotations.NotNull;

public class PhpDocMethodTagElementType extends PhpDocTagElementType implements ILazyParseableElementTypeBase, ICustomParsingType {
    public PhpDocMethodTagElementType(@NotNull String debugName) {
        super(debugName);
    }

    @Override
    public ASTNode parseContents(@NotNull ASTNode chameleon) {
        final PsiBuilderFactory factory = PsiBuilderFactory.getInstance();
        // The parent PSI is used only to reach the Project, which the builder, the lexer and the
        // parser all need, so the chameleon must already have a tree parent.
        final PsiElement parentElement = chameleon.getTreeParent().getPsi();
        final Project project = parentElement.getProject();
        final PsiBuilder builder = factory.createBuilder(project, chameleon, createLexerMergingDocTagName(project), PhpLanguage.INSTANCE,
                                                         chameleon.getText());
        PsiParser parser = new PhpDocMethodSignatureTagParser(project);

        // The parser builds a tree rooted at this element type, and the first child of that root
        // becomes the contents of the lazy chameleon node.
        return parser.parse(this, builder).getFirstChildNode();
    }

    @NotNull
    private static Lexer createLexerMergingDocTagName(final Project project) {
        return new MergingLexerAdapterBase(new PhpCodeFragmentLexer(project)) {
            // Offset where the doc tag name ends. It is -1 before any start and is recomputed by
            // start for each new buffer.
            private int myDocTagNameEndOffset = -1;
            // Number of curly braces currently open; tokens are remapped to doc tokens only while
            // it is above zero.
            private int myBraceDepth = 0;

            // Set when the '@' silence-operator token is seen, so the next token starts the
            // tag-name merge; myTagNameParsed then keeps that merge from running a second time.
            private boolean myNeedParseTagName = false;
            private boolean myTagNameParsed = false;

            @Override
            public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
                // The tag-name end must be known before the base lexer starts, because the merge
                // function compares token ends against it.
                myDocTagNameEndOffset = getDocTagNameEnd(buffer, startOffset, endOffset);
                myBraceDepth = 0;
                super.start(buffer, startOffset, endOffset, initialState);
            }

            @Override
            public MergeFunction getMergeFunction() {
                // The '@' token itself passes through with its own type; only the token after it
                // is merged.
                return (type, originalLexer) -> {
                    if (type == PhpTokenTypes.opSILENCE) {
                        myNeedParseTagName = true;
                    }
                    else if (!myTagNameParsed && myNeedParseTagName) {
                        // merge all tokens up to the end of the doc tag name into a single identifier
                        while (originalLexer.getTokenEnd() <= myDocTagNameEndOffset &&
                               originalLexer.getTokenStart() < getBufferEnd()) {
                            // The merge function receives originalLexer already past the first
                            // token. This loop swallows only further tokens that end at or before
                            // the tag-name end, and it stops at the buffer end; a token that
                            // straddles the tag-name end is left for the next call.
                            originalLexer.advance();
                        }
                        myTagNameParsed = true;
                        return PhpTokenTypes.IDENTIFIER;
                    }

                    // Every '{' opens a remapping region and raises the depth, whatever precedes
                    // it.
                    if (type == PhpTokenTypes.chLBRACE) {
                        myBraceDepth++;
                        return PhpDocTokenTypes.DOC_LBRACE;
                    }
                    // A '}' with no open brace keeps its PHP type, so the depth never goes below
                    // zero.
                    if (type == PhpTokenTypes.chRBRACE && myBraceDepth > 0) {
                        myBraceDepth--;
                        return PhpDocTokenTypes.DOC_RBRACE;
                    }

                    // For example, in '{a|b}' the identifiers become DOC_IDENTIFIER and '|'
                    // becomes DOC_PIPE.
                    if (myBraceDepth > 0) {
                        return remapToDocToken(type);
                    }
                    return type;
                };
            }

            // Keywords, integers, floats and identifiers all collapse to DOC_IDENTIFIER, several
            // punctuation marks become DOC_TEXT, and any type not listed is returned unchanged.
            private static IElementType remapToDocToken(final IElementType type) {
                if (type == PhpTokenTypes.IDENTIFIER) return PhpDocTokenTypes.DOC_IDENTIFIER;
                if (PhpTokenTypes.tsKEYWORDS.contains(type)) return PhpDocTokenTypes.DOC_IDENTIFIER;
                if (PhpTokenTypes.tsINTEGERS.contains(type)) return PhpDocTokenTypes.DOC_IDENTIFIER;
                if (type == PhpTokenTypes.FLOAT_LITERAL) return PhpDocTokenTypes.DOC_IDENTIFIER;
                if (type == PhpTokenTypes.opCOMMA) return PhpDocTokenTypes.DOC_COMMA;
                if (type == PhpTokenTypes.opBIT_OR) return PhpDocTokenTypes.DOC_PIPE;
                if (type == PhpTokenTypes.opBIT_AND) return PhpDocTokenTypes.DOC_AMPERSAND;
                if (type == PhpTokenTypes.opLESS) return PhpDocTokenTypes.DOC_LAB;
                if (type == PhpTokenTypes.opGREATER) return PhpDocTokenTypes.DOC_RAB;
                if (type == PhpTokenTypes.chLBRACKET) return PhpDocTokenTypes.DOC_LBRACKET;
                if (type == PhpTokenTypes.chRBRACKET) return PhpDocTokenTypes.DOC_RBRACKET;
                if (type == PhpTokenTypes.chLPAREN) return PhpDocTokenTypes.DOC_LPAREN;
                if (type == PhpTokenTypes.chRPAREN) return PhpDocTokenTypes.DOC_RPAREN;
                if (type == PhpTokenTypes.opCOLON) return PhpDocTokenTypes.DOC_TEXT;
                if (type == PhpTokenTypes.opQUEST) return PhpDocTokenTypes.DOC_TEXT;
                if (type == PhpTokenTypes.opVARIADIC) return PhpDocTokenTypes.DOC_TEXT;
                if (type == PhpTokenTypes.opCONCAT) return PhpDocTokenTypes.DOC_TEXT;
                if (type == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) return PhpDocTokenTypes.DOC_STRING;
                if (type == PhpTokenTypes.STRING_LITERAL) return PhpDocTokenTypes.DOC_STRING;
                if (type == PhpTokenTypes.NAMESPACE_RESOLUTION) return PhpDocTokenTypes.DOC_NAMESPACE;
                if (type == PhpTokenTypes.SCOPE_RESOLUTION) return PhpDocTokenTypes.DOC_STATIC;
                if (type == PhpTokenTypes.VARIABLE) return PhpDocTokenTypes.DOC_VARIABLE;
                if (type == PhpTokenTypes.WHITE_SPACE) return PhpDocTokenTypes.DOC_WHITESPACE;
                return type;
            }
        };
    }

    /**
     * Runs the shared base PhpDoc lexer over the range in lexer state 2 and takes the end of its
     * first token as the tag-name end, so the tag text is expected to begin at start.
     */
    private static int getDocTagNameEnd(@NotNull CharSequence bufferSequence, int start, int end) {
        final FlexAdapter baseDocLexer = PhpDocLexer.getBaseLexer();
        baseDocLexer.start(bufferSequence, start, end, 2);
        return baseDocLexer.getTokenEnd();
    }

    @NotNull
    @Override
    public ASTNode parse(@NotNull CharSequence text, @NotNull CharTable table) {
        // Parsing is deferred: the element keeps the raw text, and parseContents runs only when
        // its children are first needed.
        return new LazyParseableElement(this, text);
    }
}
