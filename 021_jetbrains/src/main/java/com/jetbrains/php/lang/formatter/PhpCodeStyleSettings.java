/*
 * PHP-only formatter options kept under the "PHPCodeStyleSettings" name in a CodeStyleSettings
 * container. PhpBlock reads INDENT_CODE_IN_PHP_TAGS, PhpConstFormatPreprocessor reads the two
 * UPPER_CASE flags, and both settings objects are also handed to the formatter processors.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

public class PhpCodeStyleSettings extends CustomCodeStyleSettings {
    public boolean INDENT_CODE_IN_PHP_TAGS = false;
    public boolean ALIGN_KEY_VALUE_PAIRS = false;
    public boolean ALIGN_PHPDOC_PARAM_NAMES = false;
    public boolean ALIGN_PHPDOC_COMMENTS = false;
    public boolean ALIGN_ASSIGNMENTS = false;
    public boolean CONCAT_SPACES = true;
    public boolean PHPDOC_BLANK_LINE_BEFORE_TAGS = false;
    public boolean PHPDOC_KEEP_BLANK_LINES = true;
    public boolean PHPDOC_BLANK_LINES_AROUND_PARAMETERS = false;
    public boolean UPPER_CASE_BOOLEAN_CONST = false;
    public boolean UPPER_CASE_NULL_CONST = false;


    public PhpCodeStyleSettings(CodeStyleSettings container) {
        super("PHPCodeStyleSettings", container);
    }
}
