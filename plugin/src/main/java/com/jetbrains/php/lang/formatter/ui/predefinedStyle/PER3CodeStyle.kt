/*
 * Builds the PER 3 predefined style by first applying everything PERCodeStyle sets and then
 * changing or adding common and PHP-specific options, so these assignments win over the parent's
 * values.
 */
package com.jetbrains.php.lang.formatter.ui.predefinedStyle

import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.PhpLanguage
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings

internal class PER3CodeStyle : PERCodeStyle(PhpBundle.message("php.codestyle.per.3.title")) {
  override fun apply(settings: CodeStyleSettings) {
    // This call must come first, because each assignment below relies on overwriting what the
    // parent chain set.
    super.apply(settings)
    val commonSettings = settings.getCommonSettings(PhpLanguage.INSTANCE)
    commonSettings.BINARY_OPERATION_SIGN_ON_NEXT_LINE = true
    commonSettings.BINARY_OPERATION_WRAP = CommonCodeStyleSettings.WRAP_AS_NEEDED
    commonSettings.TERNARY_OPERATION_SIGNS_ON_NEXT_LINE = true
    commonSettings.TERNARY_OPERATION_WRAP = CommonCodeStyleSettings.WRAP_AS_NEEDED
    commonSettings.METHOD_CALL_CHAIN_WRAP = CommonCodeStyleSettings.WRAP_AS_NEEDED
    val phpSettings = settings.getCustomSettings(PhpCodeStyleSettings::class.java)
    phpSettings.SPACES_AROUND_PIPE_IN_UNION_TYPE = false
    phpSettings.SPACES_AROUND_AMPERSAND_IN_INTERSECTION_TYPE = false
    phpSettings.SPACES_WITHIN_COMPOUND_TYPE_PARENS = false
    phpSettings.NULL_TYPE_POSITION = PhpCodeStyleSettings.PhpDocNullPosition.IN_THE_END
    phpSettings.REFORMAT_NULL_TYPE_POSITION = PhpCodeStyleSettings.PhpDocNullPosition.IN_THE_END
    // The two wrap flags are combined with a bitwise or, so both modes apply to union types at
    // once.
    phpSettings.UNION_TYPE_WRAP = CommonCodeStyleSettings.WRAP_AS_NEEDED or CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM
    phpSettings.COLLAPSE_ABSTRACT_PROPERTY_HOOKS = true

    // Cast formatting puts a space after the cast and no spaces inside its parentheses.
    commonSettings.SPACE_AFTER_TYPE_CAST = true
    phpSettings.COLLAPSE_LINE_BREAK_AFTER_TYPE_CAST = true
    phpSettings.NORMALIZE_CAST_PAREN_SPACING = true
    commonSettings.SPACE_WITHIN_CAST_PARENTHESES = false

    commonSettings.RIGHT_MARGIN = 120
    phpSettings.PLACE_PARENS_FOR_CONSTRUCTOR = 1
  }
}
