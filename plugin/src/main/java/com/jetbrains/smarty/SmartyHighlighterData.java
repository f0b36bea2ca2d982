/*
 * Declares the text attribute keys used to color Smarty tokens. Each key pairs a SMARTY_ name with
 * a copy of the matching platform default attributes, and SMARTY_TEMPLATE adds a background color
 * that SmartyHighlighter layers under every Smarty token.
 */
package com.jetbrains.smarty;

import com.intellij.openapi.editor.HighlighterColors;
import com.intellij.openapi.editor.SyntaxHighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;

public class SmartyHighlighterData {

    /**
     * The ID strings are the names the keys are created under, so changing one makes it a
     * different key.
     */
    public static final String KEYWORD_ID = "SMARTY_KEYWORD";
    public static final TextAttributesKey KEYWORD =
        TextAttributesKey.createTextAttributesKey(KEYWORD_ID,
                SyntaxHighlighterColors.KEYWORD.getDefaultAttributes().clone());

    public static final String COMMENT_ID = "SMARTY_COMMENT";
    public static final TextAttributesKey COMMENT =
        TextAttributesKey.createTextAttributesKey(COMMENT_ID,
                SyntaxHighlighterColors.LINE_COMMENT.getDefaultAttributes().clone());

    public static final String NUMBER_ID = "SMARTY_NUMBER";
    public static final TextAttributesKey NUMBER =
        TextAttributesKey.createTextAttributesKey(NUMBER_ID,
                SyntaxHighlighterColors.NUMBER.getDefaultAttributes().clone());

    public static final String STRING_ID = "SMARTY_STRING";
    public static final TextAttributesKey STRING =
        TextAttributesKey.createTextAttributesKey(STRING_ID,
                SyntaxHighlighterColors.STRING.getDefaultAttributes().clone());

    public static final String OPERATION_SIGN_ID = "SMARTY_OPERATION_SIGN";
    public static final TextAttributesKey OPERATION_SIGN =
        TextAttributesKey.createTextAttributesKey(OPERATION_SIGN_ID,
                SyntaxHighlighterColors.OPERATION_SIGN.getDefaultAttributes().clone());

    public static final String BRACKETS_ID = "SMARTY_BRACKETS";
    public static final TextAttributesKey BRACKETS =
        TextAttributesKey.createTextAttributesKey(BRACKETS_ID,
                SyntaxHighlighterColors.BRACES.getDefaultAttributes().clone());

    public static final String BAD_CHARACTER_ID = "SMARTY_BAD_CHARACTER";
    public static final TextAttributesKey BAD_CHARACTER =
        TextAttributesKey.createTextAttributesKey(BAD_CHARACTER_ID,
                HighlighterColors.BAD_CHARACTER.getDefaultAttributes().clone());

    public static final String IDENTIFIER_ID = "SMARTY_IDENTIFIER";
    public static final TextAttributesKey IDENTIFIER =
        TextAttributesKey.createTextAttributesKey(IDENTIFIER_ID,
                HighlighterColors.TEXT.getDefaultAttributes().clone());

    /**
     * Starts from plain text defaults, copied so that setting the background below does not alter
     * the shared text attributes.
     */
    private static final TextAttributes SMARTY_BACKGROUND = HighlighterColors.TEXT.getDefaultAttributes().clone();
    static {
        SMARTY_BACKGROUND.setBackgroundColor(new Color(247, 250, 255));
    }
    /**
     * Created under the name SMARTY_BACKGROUND rather than the field name; the static block above
     * has already run because it appears earlier in the class.
     */
    public static final TextAttributesKey SMARTY_TEMPLATE = TextAttributesKey
        .createTextAttributesKey("SMARTY_BACKGROUND", SMARTY_BACKGROUND);

}
