/*
 * Maps PHP token types to editor text attribute keys so that each lexed token can be colored. A
 * single static table, built once when the class loads, is shared by every instance and subclass,
 * and getTokenHighlights only reads it. Token sets are added with fillMap and single tokens with
 * put, so when a token type appears in several sets or is put again, the entry added last wins.
 * The class stays abstract, so subclasses supply the highlighting lexer that SyntaxHighlighterBase
 * requires.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.openapi.project.Project;
import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class BasicPhpFileSyntaxHighlighter extends SyntaxHighlighterBase {
    /**
     * Filled in the static initializer below before any instance exists. Keys are token types and
     * values are the color keys handed to the editor.
     */
    protected static final Map<IElementType, TextAttributesKey> ATTRIBUTES = new HashMap<IElementType, TextAttributesKey>();
    protected final Lexer myBaseLexer;
    protected Project myProject = null;

    static {
        fillMap(ATTRIBUTES, PhpTokenTypes.tsPHP_OPENING_TAGS, PhpHighlightingData.PHP_TAG);
        ATTRIBUTES.put(PhpTokenTypes.PHP_CLOSING_TAG, PhpHighlightingData.PHP_TAG);
        fillMap(ATTRIBUTES, PhpElementTypes.tsCOMMENTS, PhpHighlightingData.COMMENT);
        fillMap(ATTRIBUTES, PhpTokenTypes.tsNUMBERS, PhpHighlightingData.NUMBER);
        // String edge tokens share the STRING key with the two literal token types put below, so
        // the edges and the contents of a literal look alike.
        fillMap(ATTRIBUTES, PhpTokenTypes.tsSTRING_EDGE, PhpHighlightingData.STRING);
        fillMap(ATTRIBUTES, PhpTokenTypes.tsOPERATORS, PhpHighlightingData.OPERATION_SIGN);
        fillMap(ATTRIBUTES, PhpTokenTypes.tsTERNARY_OPS, PhpHighlightingData.OPERATION_SIGN);
        fillMap(ATTRIBUTES, PhpTokenTypes.tsKEYWORDS, PhpHighlightingData.KEYWORD);
        fillMap(ATTRIBUTES, PhpTokenTypes.tsBRACKETS, PhpHighlightingData.BRACKETS);
        fillMap(ATTRIBUTES, PhpTokenTypes.tsBRACES, PhpHighlightingData.BRACES);
        fillMap(ATTRIBUTES, PhpTokenTypes.tsPARENTHESES, PhpHighlightingData.PARENTHESES);
        fillMap(ATTRIBUTES, PhpTokenTypes.tsHEREDOC_IDS, PhpHighlightingData.HEREDOC_ID);
        ATTRIBUTES.put(PhpTokenTypes.HEREDOC_CONTENTS, PhpHighlightingData.HEREDOC_CONTENT);
        ATTRIBUTES.put(PhpTokenTypes.opCOMMA, PhpHighlightingData.COMMA);
        ATTRIBUTES.put(PhpTokenTypes.opSEMICOLON, PhpHighlightingData.SEMICOLON);
        ATTRIBUTES.put(PhpTokenTypes.STRING_LITERAL, PhpHighlightingData.STRING);
        ATTRIBUTES.put(PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, PhpHighlightingData.STRING);
        ATTRIBUTES.put(PhpTokenTypes.EXEC_COMMAND, PhpHighlightingData.EXEC_COMMAND);
        // Both backticks also get the exec-command key, so the delimiters and the command text are
        // colored as one run.
        ATTRIBUTES.put(PhpTokenTypes.chLBACKTRICK, PhpHighlightingData.EXEC_COMMAND);
        ATTRIBUTES.put(PhpTokenTypes.chRBACKTRICK, PhpHighlightingData.EXEC_COMMAND);
        ATTRIBUTES.put(PhpTokenTypes.IDENTIFIER, PhpHighlightingData.IDENTIFIER);
        ATTRIBUTES.put(PhpTokenTypes.VARIABLE, PhpHighlightingData.VAR);
        ATTRIBUTES.put(PhpTokenTypes.VARIABLE_VARIABLE, PhpHighlightingData.VAR_VAR);
        ATTRIBUTES.put(PhpTokenTypes.ESCAPE_SEQUENCE, PhpHighlightingData.ESCAPE_SEQUENCE);
        // Valid escapes from the shared string-escape token types get the same key as PHP's own
        // ESCAPE_SEQUENCE, while invalid ones get a separate key.
        ATTRIBUTES.put(StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN, PhpHighlightingData.ESCAPE_SEQUENCE);
        ATTRIBUTES.put(StringEscapesTokenTypes.INVALID_CHARACTER_ESCAPE_TOKEN, PhpHighlightingData.INVALID_ESCAPE_SEQUENCE);

        ATTRIBUTES.put(PhpTokenTypes.UNKNOWN_SYMBOL, PhpHighlightingData.BAD_CHARACTER);
        ATTRIBUTES.put(PhpTokenTypes.PREDEFINED_IDENTIFIER, PhpHighlightingData.PREDEFINED_SYMBOL);
        // The arrow and scope-resolution tokens are colored like the tsOPERATORS entries above.
        ATTRIBUTES.put(PhpTokenTypes.ARROW, PhpHighlightingData.OPERATION_SIGN);
        ATTRIBUTES.put(PhpTokenTypes.SCOPE_RESOLUTION, PhpHighlightingData.OPERATION_SIGN);
    }

    protected BasicPhpFileSyntaxHighlighter(Lexer lexer) {
        this.myBaseLexer = lexer;
    }

    /**
     * An unmapped type gives null from the map, which pack turns into an empty array, so that
     * token gets no PHP-specific coloring.
     */
    @NotNull
    public TextAttributesKey[] getTokenHighlights(IElementType tokenType) {
        return pack(ATTRIBUTES.get(tokenType));
    }
}
