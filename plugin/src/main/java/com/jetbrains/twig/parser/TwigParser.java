/*
 * Builds the Twig syntax tree from lexer tokens, giving structure only to tags and print blocks
 * and leaving all other tokens as leaves. The top level and every statement body run the same
 * loop: a statement start goes to parseStatement, a print start goes to parsePrintBlock, and
 * anything else is skipped. An opening tag makes parseStatement recurse into a body until one of
 * that block's closers arrives. It then wraps the tag and the body in one statement node.
 */
package com.jetbrains.twig.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.twig.TwigCompositeElementTypes;
import com.jetbrains.twig.TwigStructuralTag;
import com.jetbrains.twig.TwigTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TwigParser implements PsiParser, TwigCompositeElementTypes {
    @Override
    @NotNull
    public ASTNode parse(IElementType root, PsiBuilder builder) {
        PsiBuilder.Marker rootMarker = builder.mark();
        while (!builder.eof()) {
            if (builder.getTokenType() == TwigTokenTypes.STATEMENT_BLOCK_START) {
                parseStatement(builder);
            } else if (builder.getTokenType() == TwigTokenTypes.PRINT_BLOCK_START) {
                parsePrintBlock(builder);
            } else {
                builder.advanceLexer();
            }
        }
        rootMarker.done(root);

        return builder.getTreeBuilt();
    }

    /**
     * Returns the statement type when the tag opens a block, otherwise the bare tag's own type,
     * such as ENDIF_TAG or TAG, which the body overload compares against its closers.
     */
    @Nullable
    private IElementType parseStatement(final PsiBuilder builder) {
        PsiBuilder.Marker statementMarker = builder.mark();
        IElementType stmtType = parseTag(builder);
        IElementType blockType = null;
        if (stmtType == IF_TAG) {
            blockType = parseStatement(builder, IF_STATEMENT, ENDIF_TAG);
        } else if (stmtType == ELSE_TAG) {
            blockType = parseStatement(builder, ELSE_STATEMENT, ENDIF_TAG, ENDFOR_TAG);
        } else if (stmtType == ELSEIF_TAG) {
            // An elseif body stops at the next elseif or else and gives it back, so successive
            // branches sit side by side inside the if rather than nesting.
            blockType = parseStatement(builder, ELSEIF_STATEMENT, ELSEIF_STATEMENT, ELSE_STATEMENT, ENDIF_TAG);
        } else if (stmtType == BLOCK_TAG) {
            blockType = parseStatement(builder, BLOCK_STATEMENT, ENDBLOCK_TAG);
        } else if (stmtType == FOR_TAG) {
            blockType = parseStatement(builder, FOR_STATEMENT, ENDFOR_TAG, ELSE_STATEMENT);
        } else if (stmtType == FILTER_TAG) {
            blockType = parseStatement(builder, FILTER_STATEMENT, ENDFILTER_TAG);
        } else if (stmtType == AUTOESCAPE_TAG) {
            blockType = parseStatement(builder, AUTOESCAPE_STATEMENT, ENDAUTOESCAPE_TAG);
        } else if (stmtType == MACRO_TAG) {
            blockType = parseStatement(builder, MACRO_STATEMENT, ENDMACRO_TAG);
        } else if (stmtType == SPACELESS_TAG) {
            blockType = parseStatement(builder, SPACELESS_STATEMENT, ENDSPACELESS_TAG);
        } else if (stmtType == EMBED_TAG) {
            blockType = parseStatement(builder, EMBED_STATEMENT, ENDEMBED_TAG);
        }
        // The body overload never returns null, so this holds exactly when one of the ten opening
        // tags was read.
        if (blockType != null) {
            statementMarker.done(blockType);
            return blockType;
        }
        statementMarker.drop();
        return stmtType;
    }

    /**
     * Consumes one tag and returns its type: the TwigStructuralTag whose name equals the tag text
     * when the tag is closed, otherwise TAG. When no tag name follows the start token, only that
     * token is consumed and no node is made.
     */
    @Nullable
    private static IElementType parseTag(final PsiBuilder builder) {
        assert builder.getTokenType() == TwigTokenTypes.STATEMENT_BLOCK_START;
        IElementType tagType = TwigCompositeElementTypes.TAG;
        PsiBuilder.Marker currMarker = builder.mark();
        builder.advanceLexer();
        if (builder.getTokenType() == TwigTokenTypes.TAG_NAME) {
            String tagString = builder.getTokenText();
            // Tag arguments are skipped without being parsed. An unterminated tag runs to the next
            // block's start (the lexer starts one there) or to end of input.
            while (builder.getTokenType() != TwigTokenTypes.STATEMENT_BLOCK_END && builder.getTokenType() != TwigTokenTypes.STATEMENT_BLOCK_START &&
                   builder.getTokenType() != TwigTokenTypes.PRINT_BLOCK_START && !builder.eof()) {
                builder.advanceLexer();
            }

            boolean closed = builder.getTokenType() == TwigTokenTypes.STATEMENT_BLOCK_END;
            if (closed) {
                builder.advanceLexer();
            }
            else {
                builder.error("'%}' expected");
            }

            // An unclosed tag stays plain TAG, so it neither opens a block nor ends one.
            for (IElementType composite : TwigCompositeElementTypes.TAGS.getTypes()) {
                if (closed && composite instanceof TwigStructuralTag && ((TwigStructuralTag)composite).getTagName().equals(tagString)) {
                    tagType = composite;
                    break;
                }
            }
            currMarker.done(tagType);
            return tagType;
        } else {
            currMarker.drop();
            return tagType;
        }
    }

    /**
     * Puts everything up to and including the first print end, or up to end of input, into one
     * PRINT_BLOCK. A statement start inside it is consumed as a plain token.
     */
    private static void parsePrintBlock(final PsiBuilder builder) {
        assert builder.getTokenType() == TwigTokenTypes.PRINT_BLOCK_START;
        PsiBuilder.Marker currMarker = builder.mark();
        builder.advanceLexer();
        while (!builder.eof()) {
            if (builder.getTokenType() == TwigTokenTypes.PRINT_BLOCK_END) {
                builder.advanceLexer();
                break;
            }
            builder.advanceLexer();
        }
        currMarker.done(TwigCompositeElementTypes.PRINT_BLOCK);
    }

    /**
     * Parses a body and always returns stmtType. Only statement children set retVal, so print
     * blocks and plain text never end a body, and running out of input ends it with no error.
     */
    private IElementType parseStatement(final PsiBuilder builder, IElementType stmtType, IElementType... endTagsTypes) {
        IElementType retVal = null;
        PsiBuilder.Marker currMarker = builder.mark();
        while (true) {
            for (IElementType tokenType : endTagsTypes) {
                if (retVal == tokenType) {
                    // if-branch terminators inside a non-if statement belong to the enclosing if, so give them back
                    if ((tokenType == TwigCompositeElementTypes.ENDIF_TAG || tokenType == TwigCompositeElementTypes.ELSEIF_STATEMENT ||
                            tokenType == TwigCompositeElementTypes.ELSE_STATEMENT) &&
                            stmtType != TwigCompositeElementTypes.IF_STATEMENT) {
                        // For if, else, x, endif: the else body sees ENDIF_TAG and rewinds to
                        // before it, so the else holds its tag and x, and the if body then reads
                        // the endif itself.
                        currMarker.rollbackTo();
                    } else {
                        currMarker.drop();
                    }
                    return stmtType;
                }
            }
            if (builder.eof()) {
                break;
            }
            currMarker.drop();
            // The marker moves to just before each child, so a rollback undoes only the closer and
            // keeps the earlier children.
            currMarker = builder.mark();
            if (builder.getTokenType() == TwigTokenTypes.STATEMENT_BLOCK_START) {
                retVal = parseStatement(builder);
            } else if (builder.getTokenType() == TwigTokenTypes.PRINT_BLOCK_START) {
                parsePrintBlock(builder);
            } else {
                builder.advanceLexer();
            }
        }
        currMarker.drop();
        return stmtType;
    }

}
