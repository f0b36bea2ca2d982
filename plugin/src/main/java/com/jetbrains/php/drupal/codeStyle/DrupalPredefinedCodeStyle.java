/*
 * Applies the Drupal PHP formatting preset on top of the base PHP preset: two-space indents with
 * no tabs, an 80-column margin, end-of-line braces with braces forced on if, while and for, spaces
 * around binary operators but not inside parentheses, and uppercase boolean and null constants.
 * The base preset is applied first, and every assignment here then overwrites its value. Common
 * settings are looked up by the preset's language, indent options by the PHP file type, and
 * PHP-only options through the PHP custom settings object.
 */
package com.jetbrains.php.drupal.codeStyle;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.formatter.PhpPredefinedCodeStyleBase;

public class DrupalPredefinedCodeStyle extends PhpPredefinedCodeStyleBase {

    public DrupalPredefinedCodeStyle() {
        super("Drupal");
    }

    @Override
    public void apply(CodeStyleSettings settings) {
        // Must run first; a base value that is not reassigned below stays as the base preset left
        // it.
        super.apply(settings);

        final CommonCodeStyleSettings commonSettings = settings.getCommonSettings(getLanguage());
        commonSettings.RIGHT_MARGIN = 80;
        PhpCodeStyleSettings phpSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
        // Indent options are fetched by file type, separately from the common settings, so indent
        // size and tab use are set on this object.
        final CommonCodeStyleSettings.IndentOptions indentOptions = settings.getIndentOptions(PhpFileType.INSTANCE);
        indentOptions.INDENT_SIZE = 2;
        indentOptions.USE_TAB_CHARACTER = false; // spaces, not tabs.
        indentOptions.SMART_TABS = false; // spaces, not tabs.
        indentOptions.CONTINUATION_INDENT_SIZE = 2;

        commonSettings.CLASS_BRACE_STYLE = CommonCodeStyleSettings.END_OF_LINE;

        commonSettings.SPACE_AROUND_ASSIGNMENT_OPERATORS = true;
        commonSettings.SPACE_AROUND_LOGICAL_OPERATORS = true;
        commonSettings.SPACE_AROUND_EQUALITY_OPERATORS = true;
        commonSettings.SPACE_AROUND_RELATIONAL_OPERATORS = true;
        commonSettings.SPACE_AROUND_BITWISE_OPERATORS = true;
        commonSettings.SPACE_AROUND_ADDITIVE_OPERATORS = true;
        commonSettings.SPACE_AROUND_MULTIPLICATIVE_OPERATORS = true;
        commonSettings.SPACE_AROUND_SHIFT_OPERATORS = true;
        // Unary operators stay tight to their operand, as in `-$x` and `!$ok`.
        commonSettings.SPACE_AROUND_UNARY_OPERATOR = false;
        phpSettings.SPACE_BEFORE_UNARY_NOT = false;
        phpSettings.SPACE_AFTER_UNARY_NOT = false;
        // A cast is followed by a space, as in `(int) $value`.
        commonSettings.SPACE_AFTER_TYPE_CAST = true;
        commonSettings.SPACE_BEFORE_IF_PARENTHESES = true;
        commonSettings.SPACE_BEFORE_FOR_PARENTHESES = true;
        commonSettings.SPACE_BEFORE_WHILE_PARENTHESES = true;
        commonSettings.SPACE_BEFORE_SWITCH_PARENTHESES = true;
        // Braces are added even around a single statement, so `if ($a) return;` becomes a braced
        // block.
        commonSettings.IF_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS;
        commonSettings.WHILE_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS;
        commonSettings.FOR_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS;
        // `else` goes on its own line after the closing brace, while a do-while's `while` stays on
        // the brace's line.
        commonSettings.ELSE_ON_NEW_LINE = true;
        commonSettings.WHILE_ON_NEW_LINE = false;
        commonSettings.INDENT_CASE_FROM_SWITCH = true;
        commonSettings.BRACE_STYLE = CommonCodeStyleSettings.END_OF_LINE;

        // Set spaces.
        commonSettings.SPACE_WITHIN_IF_PARENTHESES = false;
        // Parentheses of control statements get no inner padding, giving `if ($a)` rather than `if
        // ( $a )`.
        commonSettings.SPACE_WITHIN_FOR_PARENTHESES = false;
        commonSettings.SPACE_WITHIN_WHILE_PARENTHESES = false;
        commonSettings.SPACE_WITHIN_SWITCH_PARENTHESES = false;
        commonSettings.SPACE_WITHIN_CATCH_PARENTHESES = false;

        commonSettings.SPACE_BEFORE_METHOD_CALL_PARENTHESES = false;
        commonSettings.SPACE_WITHIN_METHOD_CALL_PARENTHESES = false;

        // Set wrapping.
        // Wrapping of chained method (fluent interface) calls.
        commonSettings.METHOD_CALL_CHAIN_WRAP = 5;


        // Various brace settings.
        commonSettings.METHOD_BRACE_STYLE = CommonCodeStyleSettings.END_OF_LINE;


        // Method parameter settings.
        commonSettings.SPACE_BEFORE_METHOD_PARENTHESES = false;
        commonSettings.SPACE_WITHIN_METHOD_PARENTHESES = false;
        commonSettings.SPACE_AFTER_COMMA = true;

        // Array settings.
        commonSettings.ARRAY_INITIALIZER_WRAP = 5;
        // When an array initializer wraps, its opening and closing brackets each sit on their own
        // line.
        commonSettings.ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE = true;
        commonSettings.ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE = true;
        commonSettings.SPACE_WITHIN_ARRAY_INITIALIZER_BRACES = false;

        // Change settings.
        phpSettings.CONCAT_SPACES = true;
        // Boolean and null literals are written as TRUE, FALSE and NULL.
        phpSettings.UPPER_CASE_BOOLEAN_CONST = true;
        phpSettings.UPPER_CASE_NULL_CONST = true;
        commonSettings.ELSE_ON_NEW_LINE = true;

        commonSettings.SPACE_WITHIN_PARENTHESES = false;
        // No blank line is forced before a return statement.
        phpSettings.BLANK_LINE_BEFORE_RETURN_STATEMENT = false;

        // Use fully qualified class names specified by @param and @var in documentation header.
        phpSettings.PHPDOC_USE_FQCN = true;

    }
}
