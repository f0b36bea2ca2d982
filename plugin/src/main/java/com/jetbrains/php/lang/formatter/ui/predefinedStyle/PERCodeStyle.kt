/*
 * Defines a predefined PHP code style on top of PSR1PSR2CodeStyle: apply first lets the parent
 * fill the settings, then overrides common (language-wide) and PHP-specific options. Subclasses
 * such as PER3CodeStyle call this apply and layer their own changes after it, so anything set here
 * can be replaced further down the chain.
 */
package com.jetbrains.php.lang.formatter.ui.predefinedStyle

import com.intellij.openapi.util.NlsContexts
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.PhpLanguage
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings
import com.jetbrains.php.lang.formatter.ui.PhpLanguageCodeStyleSettingsProvider

open class PERCodeStyle @JvmOverloads constructor(@NlsContexts.ListItem name: String = PhpBundle.message("php.codestyle.per.2.title")) :
  PhpLanguageCodeStyleSettingsProvider.PSR1PSR2CodeStyle(name) {
  override fun apply(settings: CodeStyleSettings) {
    // Parent settings are applied before the overrides below, so each assignment here replaces the
    // parent's value.
    super.apply(settings)
    val commonSettings = settings.getCommonSettings(PhpLanguage.INSTANCE)

    commonSettings.BLANK_LINES_AFTER_PACKAGE = 1
    commonSettings.ALIGN_MULTILINE_EXTENDS_LIST = true
    commonSettings.METHOD_PARAMETERS_LPAREN_ON_NEXT_LINE = true
    commonSettings.METHOD_PARAMETERS_RPAREN_ON_NEXT_LINE = true
    // WRAP_AS_NEEDED or WRAP_ON_EVERY_ITEM is a bitmask holding both wrap modes; the same
    // combination is used for call arguments and extends lists.
    commonSettings.METHOD_PARAMETERS_WRAP = CommonCodeStyleSettings.WRAP_AS_NEEDED or CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM
    commonSettings.CALL_PARAMETERS_LPAREN_ON_NEXT_LINE = true
    commonSettings.CALL_PARAMETERS_RPAREN_ON_NEXT_LINE = true
    commonSettings.CALL_PARAMETERS_WRAP = CommonCodeStyleSettings.WRAP_AS_NEEDED or CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM
    commonSettings.ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE = true
    commonSettings.ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE = true
    // Braces are forced on if, do-while, while and for bodies.
    commonSettings.IF_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS
    commonSettings.DOWHILE_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS
    commonSettings.WHILE_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS
    commonSettings.FOR_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS
    commonSettings.EXTENDS_LIST_WRAP = CommonCodeStyleSettings.WRAP_AS_NEEDED or CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM
    commonSettings.FOR_STATEMENT_LPAREN_ON_NEXT_LINE = true
    commonSettings.FOR_STATEMENT_RPAREN_ON_NEXT_LINE = true
    commonSettings.KEEP_BLANK_LINES_BEFORE_RBRACE = 0

    val phpSettings = settings.getCustomSettings(PhpCodeStyleSettings::class.java)
    phpSettings.TREAT_MULTILINE_ARRAYS_AND_LAMBDAS_MULTILINE = false
    phpSettings.BLANK_LINES_AFTER_OPENING_TAG = 1
    phpSettings.KEEP_RPAREN_AND_LBRACE_ON_ONE_LINE = true
    phpSettings.BLANK_LINES_BETWEEN_IMPORTS = 1
    phpSettings.KEEP_BLANK_LINES_AFTER_LBRACE = 0
    // The lower-case and upper-case flags are set as opposite pairs, so null and boolean constants
    // never get two conflicting case requests.
    phpSettings.LOWER_CASE_NULL_CONST = true
    phpSettings.LOWER_CASE_BOOLEAN_CONST = true
    phpSettings.UPPER_CASE_NULL_CONST = false
    phpSettings.UPPER_CASE_BOOLEAN_CONST = false
    phpSettings.ELSE_IF_STYLE = PhpCodeStyleSettings.ElseIfStyle.COMBINE
    phpSettings.NEW_LINE_AFTER_PHP_OPENING_TAG = true
    phpSettings.COMMA_AFTER_LAST_PARAMETER = true
    // Trailing commas for parameters, call arguments and closure use lists are enabled with the
    // WHEN_MULTILINE style; match arms and array elements below get only the enable flag.
    phpSettings.COMMA_AFTER_LAST_PARAMETER_STYLE = PhpCodeStyleSettings.PhpAddTrailingCommaStyle.WHEN_MULTILINE
    phpSettings.COMMA_AFTER_LAST_ARGUMENT = true
    phpSettings.COMMA_AFTER_LAST_ARGUMENT_STYLE = PhpCodeStyleSettings.PhpAddTrailingCommaStyle.WHEN_MULTILINE
    phpSettings.COMMA_AFTER_LAST_CLOSURE_USE_VAR = true
    phpSettings.COMMA_AFTER_LAST_CLOSURE_USE_VAR_STYLE = PhpCodeStyleSettings.PhpAddTrailingCommaStyle.WHEN_MULTILINE

    phpSettings.COMMA_AFTER_LAST_MATCH_ARM = true
    phpSettings.COMMA_AFTER_LAST_ARRAY_ELEMENT = true

    phpSettings.FORCE_EMPTY_METHODS_IN_ONE_LINE = true
    phpSettings.FORCE_EMPTY_CLASSES_IN_ONE_LINE = true
    phpSettings.MULTILINE_CHAINED_CALLS_FIRST_CALL_ON_NEW_LINE = true
    phpSettings.FORCE_SHORT_DECLARATION_ARRAY_STYLE = true
    phpSettings.MULTILINE_CLOSURE_LAMBDA_ON_NEW_LINE = true
    // Attributes are always wrapped; this option takes a wrap constant rather than a boolean.
    phpSettings.ATTRIBUTES_WRAP = CommonCodeStyleSettings.WRAP_ALWAYS
    phpSettings.HEREDOC_ON_SAME_LINE = true
  }
}
