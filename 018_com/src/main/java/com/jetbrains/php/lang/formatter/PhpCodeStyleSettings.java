/*
 * Holds the PHP-specific formatter options as public boolean fields in a custom settings section
 * of the code style container; PhpBlock reads the tag indent option, and the constant preprocessor
 * reads the four letter-case flags.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

public class PhpCodeStyleSettings extends CustomCodeStyleSettings {

  public boolean INDENT_CODE_IN_PHP_TAGS = false;
  // todo look for an array
  public boolean ALIGN_KEY_VALUE_PAIRS = false;

  public boolean ALIGN_PHPDOC_PARAM_NAMES = false;
  public boolean ALIGN_PHPDOC_COMMENTS = false;
  public boolean ALIGN_ASSIGNMENTS = false;
  public boolean CONCAT_SPACES = true;
  public boolean PHPDOC_BLANK_LINE_BEFORE_TAGS = false;
  public boolean PHPDOC_KEEP_BLANK_LINES = true;
  public boolean PHPDOC_BLANK_LINES_AROUND_PARAMETERS = false;

  /**
   * If both the upper and lower flag of a pair are set, the preprocessor checks upper first, so
   * upper case is used.
   */
  public boolean UPPER_CASE_BOOLEAN_CONST = false;
  public boolean UPPER_CASE_NULL_CONST = false;
  public boolean LOWER_CASE_BOOLEAN_CONST = false;
  public boolean LOWER_CASE_NULL_CONST = false;

  public boolean BLANK_LINE_BEFORE_RETURN_STATEMENT = false;

  // todo add space between parameter default value and "="
  // todo remove a blank line before trailing "}"

  public boolean KEEP_RPAREN_AND_LBRACE_ON_ONE_LINE = false;

  public PhpCodeStyleSettings(CodeStyleSettings container) {
    // The name passed to the superclass is the tag under which these fields are stored in the
    // settings container.
    super("PHPCodeStyleSettings", container);
  }
}
