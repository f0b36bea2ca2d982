/*
 * Holds PHP-specific formatter options as public fields attached to a shared CodeStyleSettings
 * container, where the formatter and pre-format steps read them directly; for example, the
 * array-style preprocessor acts only when FORCE_SHORT_DECLARATION_ARRAY_STYLE is true.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

public class PhpCodeStyleSettings extends CustomCodeStyleSettings {
  public PhpCodeStyleSettings(CodeStyleSettings container) {
    // The name passed here identifies this group of settings within the container that callers
    // later query with getCustomSettings.
    super("PHPCodeStyleSettings", container);
  }

  public boolean INDENT_CODE_IN_PHP_TAGS = false;
  public boolean ALIGN_KEY_VALUE_PAIRS = false;
  public boolean ALIGN_PHPDOC_PARAM_NAMES = false;
  public boolean ALIGN_PHPDOC_COMMENTS = false;
  public boolean ALIGN_ASSIGNMENTS = false;
  public boolean CONCAT_SPACES = true;
  public boolean COMMA_AFTER_LAST_ARRAY_ELEMENT = false;
  public boolean PHPDOC_BLANK_LINE_BEFORE_TAGS = false;
  public boolean PHPDOC_KEEP_BLANK_LINES = true;
  public boolean PHPDOC_BLANK_LINES_AROUND_PARAMETERS = false;
  public boolean PHPDOC_WRAP_LONG_LINES = false;
  public static final String[] PHPDOC_TYPE_TAGS = new String[]{"@var", "@type"};
  public static final int PHPDOC_TYPE_TAG_VAR = 0;
  public static final int PHPDOC_TYPE_TAG_TYPE = 1;
  /**
   * Holds an index into PHPDOC_TYPE_TAGS, so it must be 0 or 1, the indices named by the two
   * constants above.
   */
  public int PHPDOC_TYPE_TAG = PHPDOC_TYPE_TAG_VAR;

  public String getTypeTag(){
      // Maps the stored index to its tag text, e.g. PHPDOC_TYPE_TAG_TYPE (1) gives "@type"; a
      // value outside 0..1 makes the array access throw.
      return PHPDOC_TYPE_TAGS[PHPDOC_TYPE_TAG];
  }

  public boolean PHPDOC_USE_FQCN = false;

  public boolean MULTILINE_CHAINED_CALLS_SEMICOLON_ON_NEW_LINE = false;
  public boolean PREFER_TEMPLATE_INDENTS = false;

  public boolean UPPER_CASE_BOOLEAN_CONST = false;
  public boolean UPPER_CASE_NULL_CONST = false;

  public boolean LOWER_CASE_BOOLEAN_CONST = false;
  public boolean LOWER_CASE_NULL_CONST = false;
  public boolean BLANK_LINE_BEFORE_RETURN_STATEMENT = false;
  public boolean KEEP_RPAREN_AND_LBRACE_ON_ONE_LINE = false;
  public boolean SPACES_AROUND_VAR_WITHIN_BRACKETS = false;
  public boolean ALIGN_CLASS_CONSTANTS = false;
  public int BLANK_LINES_AROUND_CONSTANTS = 0;
  public boolean SPACE_BEFORE_UNARY_NOT = false;
  public boolean SPACE_AFTER_UNARY_NOT = false;
  public boolean SPACE_BETWEEN_TERNARY_QUEST_AND_COLON = false;

  public boolean SPACES_WITHIN_SHORT_ECHO_TAGS = true;

  public boolean SPACE_BEFORE_CLOSURE_LEFT_PARENTHESIS = true;

  public int NAMESPACE_BRACE_STYLE = CodeStyleSettings.END_OF_LINE;

  /**
   * The array-style preprocessor also requires the project language level to support short array
   * syntax before it converts anything.
   */
  public boolean FORCE_SHORT_DECLARATION_ARRAY_STYLE = false;
}
