/*
 * Defines the "Joomla!" predefined PHP code style. It starts from the base PHP preset and then
 * overrides alignment, PHPDoc spacing, constant case, brace placement and indentation. The result
 * is PHP code indented with tabs and braces on their own lines.
 */
package com.jetbrains.php.joomla.codeStyle;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlCodeStyleSettings;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.formatter.PhpPredefinedCodeStyleBase;

import org.jetbrains.annotations.NotNull;

public class JoomlaPredefinedCodeStyle extends PhpPredefinedCodeStyleBase {

    public JoomlaPredefinedCodeStyle() {
        super("Joomla!");
    }

    /**
     * Allows the same settings to be registered under another preset name.
     */
    public JoomlaPredefinedCodeStyle(@NotNull String name) {
        super(name);
    }

    @Override
    public void apply(CodeStyleSettings settings) {
        // The base settings are applied first, so the assignments below override them instead of
        // being overwritten.
        super.apply(settings);

        PhpCodeStyleSettings phpSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
        phpSettings.ALIGN_KEY_VALUE_PAIRS = true;
        phpSettings.ALIGN_PHPDOC_PARAM_NAMES = true;
        phpSettings.ALIGN_PHPDOC_COMMENTS = true;
        phpSettings.ALIGN_ASSIGNMENTS = true;
        phpSettings.PHPDOC_BLANK_LINES_AROUND_PARAMETERS = true;
        phpSettings.LOWER_CASE_BOOLEAN_CONST = true;
        phpSettings.LOWER_CASE_NULL_CONST = true;
        phpSettings.BLANK_LINE_BEFORE_RETURN_STATEMENT = true;

        // getLanguage() comes from the base class, so these common settings belong to that
        // language.
        CommonCodeStyleSettings commonSettings = settings.getCommonSettings(getLanguage());
        commonSettings.BRACE_STYLE = CommonCodeStyleSettings.NEXT_LINE;
        commonSettings.ELSE_ON_NEW_LINE = true;
        commonSettings.CATCH_ON_NEW_LINE = true;
        commonSettings.SPACE_AFTER_TYPE_CAST = true;

        // PHP files have their own indent options, and only their tab use is changed here, so
        // their sizes stay as the base preset left them.
        CommonCodeStyleSettings.IndentOptions phpIndentOptions = settings.getIndentOptions(PhpFileType.INSTANCE);
        phpIndentOptions.USE_TAB_CHARACTER = true;
        phpIndentOptions.SMART_TABS = true;

        // OTHER_INDENT_OPTIONS covers file types without their own indent options: one tab per
        // 4-column level, with continuation at 8 columns, which is two tab stops.
        CommonCodeStyleSettings.IndentOptions commonIndentOptions = settings.OTHER_INDENT_OPTIONS;
        commonIndentOptions.INDENT_SIZE = 4;
        commonIndentOptions.CONTINUATION_INDENT_SIZE = 8;
        commonIndentOptions.TAB_SIZE = 4;
        commonIndentOptions.USE_TAB_CHARACTER = true;
        commonIndentOptions.SMART_TABS = false;
        commonIndentOptions.LABEL_INDENT_SIZE = 0;
        commonIndentOptions.LABEL_INDENT_ABSOLUTE = false;
        commonIndentOptions.USE_RELATIVE_INDENTS = false;

        XmlCodeStyleSettings xmlSettings = settings.getCustomSettings(XmlCodeStyleSettings.class);
        xmlSettings.XML_LEGACY_SETTINGS_IMPORTED = true;
    }
}
