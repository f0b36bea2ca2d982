/*
 * Holds the PHP-specific formatter and code-style options as public mutable fields in a
 * CustomCodeStyleSettings section that sits in a shared CodeStyleSettings container under the name
 * "PHPCodeStyleSettings". Nested enums and int constant holders give the closed value sets that
 * some options take, and several trailing-comma booleans come paired with a style enum that
 * refines them. Formatting blocks read the fields directly; for example, PhpElseIfBlock reads
 * ELSE_IF_STYLE when it spaces an elseif keyword. importLegacySettings moves the deprecated
 * return-statement flag into its numeric replacement, and getTypeTag turns the stored tag index
 * into PHPDoc tag text.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.PhpNameStyle;

import org.jetbrains.annotations.NotNull;

/**
 * Options are plain public fields with no accessors, so callers read and write them directly, and
 * the initializers here are the values a new instance starts with.
 */
public class PhpCodeStyleSettings extends CustomCodeStyleSettings {

  public boolean INDENT_CODE_IN_PHP_TAGS = false;
  public boolean ALIGN_KEY_VALUE_PAIRS = false;
  public boolean ALIGN_PHPDOC_PARAM_NAMES = false;
  public boolean ALIGN_PHPDOC_COMMENTS = false;
  public boolean ALIGN_ASSIGNMENTS = false;
  public boolean ALIGN_INLINE_COMMENTS = false;
  public boolean ALIGN_NAMED_ARGUMENTS = false;

  public boolean ALIGN_MATCH_ARM_BODIES = false;

  public boolean CONCAT_SPACES = true;

  /**
   * Refines a COMMA_AFTER_LAST_* boolean, choosing between adding the comma always and adding it
   * only when the list spans several lines. Only parameters, closure use variables and arguments
   * have a paired style field, each defaulting to WHEN_MULTILINE, while arrays and match arms have
   * the boolean alone.
   */
  public enum PhpAddTrailingCommaStyle {
    ALWAYS,
    WHEN_MULTILINE
  }

  public boolean COMMA_AFTER_LAST_ARRAY_ELEMENT = false;
  public boolean COMMA_AFTER_LAST_PARAMETER = false;
  public PhpAddTrailingCommaStyle COMMA_AFTER_LAST_PARAMETER_STYLE = PhpAddTrailingCommaStyle.WHEN_MULTILINE;

  public boolean COMMA_AFTER_LAST_CLOSURE_USE_VAR = false;
  public PhpAddTrailingCommaStyle COMMA_AFTER_LAST_CLOSURE_USE_VAR_STYLE = PhpAddTrailingCommaStyle.WHEN_MULTILINE;

  public boolean COMMA_AFTER_LAST_ARGUMENT = false;
  public PhpAddTrailingCommaStyle COMMA_AFTER_LAST_ARGUMENT_STYLE = PhpAddTrailingCommaStyle.WHEN_MULTILINE;
  public boolean COMMA_AFTER_LAST_MATCH_ARM = false;

  public boolean PHPDOC_BLANK_LINE_BEFORE_TAGS = false;
  public boolean PHPDOC_KEEP_BLANK_LINES = true;
  public boolean PHPDOC_BLANK_LINES_AROUND_PARAMETERS = false;
  public boolean PHPDOC_WRAP_LONG_LINES = false;

  public int BLANK_LINES_BETWEEN_IMPORTS = 0;

  public int PHPDOC_PARAM_SPACES_BETWEEN_TAG_AND_TYPE = 1;
  public int PHPDOC_PARAM_SPACES_BETWEEN_TYPE_AND_NAME = 1;
  public int PHPDOC_PARAM_SPACES_BETWEEN_NAME_AND_DESCRIPTION = 1;
  /**
   * The annotation limits this field to the brace-style constants of CommonCodeStyleSettings.
   */
  @CommonCodeStyleSettings.BraceStyleConstant public int ANONYMOUS_BRACE_STYLE = 1;


  /**
   * Among the weights below, only PARAM, RETURN and THROWS differ, at 0, 1 and 2. Every other
   * listed tag, unknown tags included, shares 28, so no weight tells those tags apart from one
   * another.
   */
  public boolean SORT_PHPDOC_ELEMENTS = true;
  public int LINK_WEIGHT = 28;
  public int THROWS_WEIGHT = 2;
  public int PARAM_WEIGHT = 0;
  public int RETURN_WEIGHT = 1;
  public int AUTHOR_WEIGHT = 28;
  public int INTERNAL_WEIGHT = 28;
  public int USES_WEIGHT = 28;
  public int VERSION_WEIGHT = 28;
  public int API_WEIGHT = 28;
  public int CATEGORY_WEIGHT = 28;
  public int COPYRIGHT_WEIGHT = 28;
  public int DEPRECATED_WEIGHT = 28;
  public int EXAMPLE_WEIGHT = 28;
  public int FILESOURCE_WEIGHT = 28;
  public int GLOBAL_WEIGHT = 28;
  public int IGNORE_WEIGHT = 28;
  public int LICENSE_WEIGHT = 28;
  public int METHOD_WEIGHT = 28;
  public int PACKAGE_WEIGHT = 28;
  public int PROPERTY_WEIGHT = 28;
  public int PROPERTY_READ_WEIGHT = 28;
  public int PROPERTY_WRITE_WEIGHT = 28;
  public int SEE_WEIGHT = 28;
  public int SINCE_WEIGHT = 28;
  public int SUBPACKAGE_WEIGHT = 28;
  public int TODO_WEIGHT = 28;
  public int VAR_WEIGHT = 28;
  public int UNKNOWN_TAG_WEIGHT = 28;

  /**
   * DONT_SORT is a value of the same enum held in IMPORT_SORTING, not a separate flag.
   */
  public enum ImportSorting {
    ALPHABETIC,
    BY_LENGTH,
    DONT_SORT
  }

  public ImportSorting IMPORT_SORTING = ImportSorting.ALPHABETIC;
  @CommonCodeStyleSettings.WrapConstant public int GROUP_USE_WRAP = 5;

  public boolean UPPER_CASE_BOOLEAN_CONST = false;
  public boolean UPPER_CASE_NULL_CONST = false;

  public boolean LOWER_CASE_BOOLEAN_CONST = false;
  public boolean LOWER_CASE_NULL_CONST = false;

  /**
   * In PhpElseIfBlock only SEPARATE changes anything: it forces one space between else and if
   * unless the statement uses the colon syntax, and the other values leave that gap read-only
   * there.
   */
  public enum ElseIfStyle {
    AS_IS,
    SEPARATE,
    COMBINE
  }

  public ElseIfStyle ELSE_IF_STYLE = ElseIfStyle.AS_IS;

  public PhpModifier.Access FIELDS_DEFAULT_VISIBILITY = PhpModifier.Access.PRIVATE;

  public enum GettersSettersOrderStyle {
    GETTERS_FIRST,
    SETTERS_FIRST
  }

  public GettersSettersOrderStyle GETTERS_SETTERS_ORDER_STYLE = GettersSettersOrderStyle.GETTERS_FIRST;

  public PhpNameStyle.Style GETTERS_SETTERS_NAMING_STYLE = PhpNameStyle.Style.CAMEL_CASE;

  public PhpNameStyle.Style VARIABLE_NAMING_STYLE = PhpNameStyle.Style.MIXED;

  public boolean LOWER_CASE_KEYWORDS = true;

  /**
   * @deprecated
   * Use {@link #BLANK_LINES_BEFORE_RETURN_STATEMENT}
   */
  @Deprecated
  public boolean BLANK_LINE_BEFORE_RETURN_STATEMENT = false;

  /**
   * The number of blank lines to be placed before the statement.
   * Default = 0 which means no extra lines should be added.
   */
  public int BLANK_LINES_BEFORE_RETURN_STATEMENT = 0;

  public boolean KEEP_RPAREN_AND_LBRACE_ON_ONE_LINE = false;

  public boolean SPACES_AROUND_VAR_WITHIN_BRACKETS = false;

  public boolean ALIGN_CLASS_CONSTANTS = false;

  public boolean ALIGN_ENUM_CASES = false;

  public int BLANK_LINES_AROUND_CONSTANTS = 0;
  public int BLANK_LINES_AROUND_ENUM_CASES = 0;

  public int BLANK_LINES_AFTER_OPENING_TAG = 0;

  public int BLANK_LINES_AFTER_FUNCTION = 1;

  public int KEEP_BLANK_LINES_AFTER_LBRACE = 2;

  public boolean SPACE_BEFORE_UNARY_NOT = false;
  public boolean SPACE_AFTER_UNARY_NOT = false;

  public boolean SPACE_BETWEEN_TERNARY_QUEST_AND_COLON = false;

  public boolean SPACES_WITHIN_SHORT_ECHO_TAGS = true;

  public boolean SPACE_BEFORE_CLOSURE_LEFT_PARENTHESIS = true;
  public boolean SPACE_BEFORE_SHORT_CLOSURE_LEFT_PARENTHESIS = false;

  public boolean FORCE_SHORT_DECLARATION_ARRAY_STYLE = false;

  public boolean NEW_LINE_AFTER_PHP_OPENING_TAG = false;

  public boolean TREAT_MULTILINE_ARRAYS_AND_LAMBDAS_MULTILINE = false;

  public boolean SPACES_AROUND_ARROW = false;

  public boolean SPACES_AROUND_NULL_COALESCE_OPERATOR = true;

  public boolean SPACE_AROUND_ASSIGNMENT_IN_DECLARE = false;

  public boolean SPACE_BEFORE_COLON_IN_RETURN_TYPE = false;
  public boolean SPACE_AFTER_COLON_IN_RETURN_TYPE = true;

  public boolean SPACE_BEFORE_COLON_IN_NAMED_ARGUMENT = false;
  public boolean SPACE_AFTER_COLON_IN_NAMED_ARGUMENT = true;

  public boolean SPACES_AROUND_PIPE_IN_UNION_TYPE = false;
  public boolean SPACES_AROUND_AMPERSAND_IN_INTERSECTION_TYPE = false;
  public boolean SPACES_WITHIN_COMPOUND_TYPE_PARENS = false;
  @CommonCodeStyleSettings.WrapConstant public int UNION_TYPE_WRAP = CommonCodeStyleSettings.DO_NOT_WRAP;
  public boolean COLLAPSE_ABSTRACT_PROPERTY_HOOKS = false;
  public boolean COLLAPSE_LINE_BREAK_AFTER_TYPE_CAST = false;
  /** Whether the formatter rewrites the spaces inside a cast's parentheses. */
  public boolean NORMALIZE_CAST_PAREN_SPACING = false;

  public boolean RETURN_TYPE_ON_NEW_LINE = false;

  public boolean SPACE_BEFORE_COLON_IN_ENUM_BACKED_TYPE = false;
  public boolean SPACE_AFTER_COLON_IN_ENUM_BACKED_TYPE = true;

  public boolean FORCE_EMPTY_METHODS_IN_ONE_LINE = false;
  public boolean FORCE_EMPTY_CLASSES_IN_ONE_LINE = false;

  /**
   * Reads the deprecated flag from the PHP section held by rootSettings but writes to this
   * instance. For example, a stored BLANK_LINE_BEFORE_RETURN_STATEMENT = true ends as false, with
   * BLANK_LINES_BEFORE_RETURN_STATEMENT = 1. A false flag leaves both fields untouched, including
   * any count that was already loaded.
   */
  @Override
  protected void importLegacySettings(@NotNull CodeStyleSettings rootSettings) {
    final PhpCodeStyleSettings phpSettings = rootSettings.getCustomSettings(PhpCodeStyleSettings.class);
    if (phpSettings.BLANK_LINE_BEFORE_RETURN_STATEMENT) {
      BLANK_LINE_BEFORE_RETURN_STATEMENT = false;
      BLANK_LINES_BEFORE_RETURN_STATEMENT = 1;
    }
  }

  /**
   * The string is the section name handed to CustomCodeStyleSettings, and container is the
   * CodeStyleSettings that owns this section.
   */
  public PhpCodeStyleSettings(CodeStyleSettings container) {
    super("PHPCodeStyleSettings", container);
  }

  public boolean PHPDOC_USE_FQCN = false;

  public enum PhpDocNullPosition {
    IN_THE_BEGINNING,
    IN_THE_END,
    DONT_FORCE
  }

  public PhpDocNullPosition NULL_TYPE_POSITION = PhpDocNullPosition.IN_THE_END;
  /** Where reformatting moves null in PHPDoc union types; DONT_FORCE leaves it. */
  public PhpDocNullPosition REFORMAT_NULL_TYPE_POSITION = PhpDocNullPosition.DONT_FORCE;

  public boolean MULTILINE_CHAINED_CALLS_SEMICOLON_ON_NEW_LINE = false;
  public boolean MULTILINE_CHAINED_CALLS_FIRST_CALL_ON_NEW_LINE = false;

  public boolean MULTILINE_CLOSURE_LAMBDA_ON_NEW_LINE = false;

  public boolean HEREDOC_ON_SAME_LINE = false;

  @Deprecated
  public boolean PREFER_TEMPLATE_INDENTS = false;

  public int NAMESPACE_BRACE_STYLE = 1;

  /**
   * The default 0 is the same value as OmitParensForConstructor.AS_IS.
   */
  public int PLACE_PARENS_FOR_CONSTRUCTOR = 0;

  /**
   * These are plain int codes 0, 1 and 2 rather than an enum, so nothing limits an int field to
   * this range.
   */
  public static final class OmitParensForConstructor {
    public static final int AS_IS = 0;
    public static final int ALWAYS = 1;
    public static final int NEVER = 2;
  }

  public boolean IF_LPAREN_ON_NEXT_LINE = false;
  public boolean IF_RPAREN_ON_NEXT_LINE = false;

  @CommonCodeStyleSettings.WrapConstant public int ATTRIBUTES_WRAP = 2;
  @CommonCodeStyleSettings.WrapConstant public int PARAMETERS_ATTRIBUTES_WRAP = 0;

  public static final String[] PHPDOC_TYPE_TAGS = new String[]{"@var", "@type"};
  public static final int PHPDOC_TYPE_TAG_VAR = 0;
  public static final int PHPDOC_TYPE_TAG_TYPE = 1;
  public int PHPDOC_TYPE_TAG = PHPDOC_TYPE_TAG_VAR;

  /** @deprecated older home of the @throws analysis options, now kept by PhpAnalysisConfiguration */
  @Deprecated public int PHPDOC_THROWS_CALL_TREE_ANALYSIS_DEPTH = 1;
  /** @deprecated see PhpAnalysisConfiguration */
  @Deprecated public boolean PHPDOC_THROWS_IGNORE_RUNTIME_EXCEPTIONS = true;
  /** @deprecated see PhpAnalysisConfiguration */
  @Deprecated public boolean PHPDOC_THROWS_IGNORE_LOGIC_EXCEPTIONS = true;

  public String getTypeTag(){
      return PHPDOC_TYPE_TAGS[PHPDOC_TYPE_TAG];
  }
}
