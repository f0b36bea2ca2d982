// Stand-in for the IDE platform's CommonCodeStyleSettings: a language's share of the code style.
package com.intellij.psi.codeStyle;

public class CommonCodeStyleSettings {
  // The options formatter code reads; numbers of the wrap, brace-style and brace-forcing choices.
  public static final int DO_NOT_WRAP = 0;
  public static final int WRAP_AS_NEEDED = 1;
  public static final int WRAP_ALWAYS = 2;
  public static final int WRAP_ON_EVERY_ITEM = 4;
  public static final int END_OF_LINE = 1;
  public static final int NEXT_LINE = 2;
  public static final int NEXT_LINE_SHIFTED = 3;
  public static final int NEXT_LINE_SHIFTED2 = 4;
  public static final int NEXT_LINE_IF_WRAPPED = 5;
  public static final int DO_NOT_FORCE = 0;
  public static final int FORCE_BRACES_IF_MULTILINE = 1;
  public static final int FORCE_BRACES_ALWAYS = 3;

  /** Marks an int option that holds a wrap choice. */
  public @interface WrapConstant {
  }

  /** Marks an int option that holds a brace-style choice. */
  public @interface BraceStyleConstant {
  }

  public boolean ALIGN_GROUP_FIELD_DECLARATIONS = false;
  public boolean ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION = false;
  public boolean ALIGN_MULTILINE_BINARY_OPERATION = false;
  public boolean ALIGN_MULTILINE_CHAINED_METHODS = false;
  public boolean ALIGN_MULTILINE_EXTENDS_LIST = false;
  /**
   * False here; the platform's default aligns a multiline for statement.
   */
  public boolean ALIGN_MULTILINE_FOR = false;
  public boolean ALIGN_MULTILINE_PARAMETERS = true;
  public boolean ALIGN_MULTILINE_PARAMETERS_IN_CALLS = false;
  public boolean ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE = false;
  public boolean ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE = false;
  public int ARRAY_INITIALIZER_WRAP = DO_NOT_WRAP;
  public int ASSIGNMENT_WRAP = DO_NOT_WRAP;
  public boolean BINARY_OPERATION_SIGN_ON_NEXT_LINE = false;
  public int BINARY_OPERATION_WRAP = DO_NOT_WRAP;
  /**
   * Zero here; the platform's default is one blank line after the package statement.
   */
  public int BLANK_LINES_AFTER_PACKAGE = 0;
  public int BLANK_LINES_AROUND_CLASS = 1;
  /**
   * One here; the platform's default keeps zero blank lines around a field.
   */
  public int BLANK_LINES_AROUND_FIELD = 1;
  public int BLANK_LINES_AROUND_FIELD_IN_INTERFACE = 1;
  public int BLANK_LINES_AROUND_METHOD = 1;
  public int BLANK_LINES_AROUND_METHOD_IN_INTERFACE = 1;
  public int BLANK_LINES_BEFORE_PACKAGE = 0;
  public int BRACE_STYLE = END_OF_LINE;
  public boolean CALL_PARAMETERS_LPAREN_ON_NEXT_LINE = false;
  public boolean CALL_PARAMETERS_RPAREN_ON_NEXT_LINE = false;
  public int CALL_PARAMETERS_WRAP = DO_NOT_WRAP;
  public boolean CATCH_ON_NEW_LINE = false;
  public int CLASS_BRACE_STYLE = END_OF_LINE;
  public int DOWHILE_BRACE_FORCE = DO_NOT_FORCE;
  public boolean ELSE_ON_NEW_LINE = false;
  public int EXTENDS_KEYWORD_WRAP = DO_NOT_WRAP;
  public int EXTENDS_LIST_WRAP = DO_NOT_WRAP;
  public int FOR_BRACE_FORCE = DO_NOT_FORCE;
  public int FOR_STATEMENT_WRAP = DO_NOT_WRAP;
  public int IF_BRACE_FORCE = DO_NOT_FORCE;
  public boolean INDENT_CASE_FROM_SWITCH = true;
  public boolean KEEP_FIRST_COLUMN_COMMENT = true;
  public int METHOD_BRACE_STYLE = END_OF_LINE;
  public int LAMBDA_BRACE_STYLE = END_OF_LINE;
  public int METHOD_CALL_CHAIN_WRAP = DO_NOT_WRAP;
  public boolean METHOD_PARAMETERS_LPAREN_ON_NEXT_LINE = false;
  public boolean METHOD_PARAMETERS_RPAREN_ON_NEXT_LINE = false;
  public int METHOD_PARAMETERS_WRAP = DO_NOT_WRAP;
  public boolean MODIFIER_LIST_WRAP;
  public boolean PLACE_ASSIGNMENT_SIGN_ON_NEXT_LINE = false;
  public boolean PREFER_PARAMETERS_WRAP = false;
  /**
   * False here; the platform's default puts a space after a type cast.
   */
  public boolean SPACE_AFTER_TYPE_CAST = false;
  public boolean SPACE_AROUND_UNARY_OPERATOR = false;
  public boolean SPACE_BEFORE_ARRAY_INITIALIZER_LBRACE = false;
  public boolean SPACE_BEFORE_CATCH_PARENTHESES = true;
  public boolean SPACE_BEFORE_CLASS_LBRACE = true;
  public boolean SPACE_BEFORE_COMMA = false;
  public boolean SPACE_BEFORE_DO_LBRACE = true;
  public boolean SPACE_BEFORE_ELSE_LBRACE = true;
  public boolean SPACE_BEFORE_FOR_LBRACE = true;
  public boolean SPACE_BEFORE_FOR_PARENTHESES = true;
  public boolean SPACE_BEFORE_IF_LBRACE = true;
  public boolean SPACE_BEFORE_IF_PARENTHESES = true;
  public boolean SPACE_BEFORE_METHOD_CALL_PARENTHESES = false;
  public boolean SPACE_BEFORE_METHOD_PARENTHESES = false;
  public boolean SPACE_BEFORE_SWITCH_LBRACE = true;
  public boolean SPACE_BEFORE_SWITCH_PARENTHESES = true;
  public boolean SPACE_BEFORE_TRY_PARENTHESES = true;
  public boolean SPACE_BEFORE_WHILE_LBRACE = true;
  public boolean SPACE_BEFORE_WHILE_PARENTHESES = true;
  public boolean SPACE_WITHIN_ARRAY_INITIALIZER_BRACES = false;
  public boolean SPACE_WITHIN_CATCH_PARENTHESES = false;
  public boolean SPACE_WITHIN_CAST_PARENTHESES = false;
  public boolean SPACE_WITHIN_FOR_PARENTHESES = false;
  public boolean SPACE_WITHIN_IF_PARENTHESES = false;
  public boolean SPACE_WITHIN_METHOD_CALL_PARENTHESES = false;
  public boolean SPACE_WITHIN_METHOD_PARENTHESES = false;
  public boolean SPACE_WITHIN_PARENTHESES = false;
  public boolean SPACE_WITHIN_SWITCH_PARENTHESES = false;
  public boolean SPACE_WITHIN_TRY_PARENTHESES = false;
  public boolean SPACE_WITHIN_WHILE_PARENTHESES = false;
  public boolean SPECIAL_ELSE_IF_TREATMENT = true;
  public boolean TERNARY_OPERATION_SIGNS_ON_NEXT_LINE = false;
  public int TERNARY_OPERATION_WRAP = DO_NOT_WRAP;
  public int WHILE_BRACE_FORCE = DO_NOT_FORCE;
  public boolean WHILE_ON_NEW_LINE = false;

  public static class IndentOptions {
    public int INDENT_SIZE = 4;
    public int CONTINUATION_INDENT_SIZE = 8;
    public int TAB_SIZE = 4;
    public boolean USE_TAB_CHARACTER = false;
    public boolean SMART_TABS = false;
    public int LABEL_INDENT_SIZE = 0;
    public boolean LABEL_INDENT_ABSOLUTE = false;
    public boolean USE_RELATIVE_INDENTS = false;
  }

  private final CodeStyleSettings myRoot;
  private final IndentOptions myIndentOptions = new IndentOptions();

  /**
   * Takes the root settings; the platform's constructor takes a language, and the root is set
   * afterwards.
   */
  public CommonCodeStyleSettings(CodeStyleSettings root) {
    myRoot = root;
  }

  public CodeStyleSettings getRootSettings() {
    return myRoot;
  }

  /**
   * Never null in this stub, unlike the platform, which gives null for a language that set up no
   * indent options.
   */
  public IndentOptions getIndentOptions() {
    return myIndentOptions;
  }

  public boolean LINE_COMMENT_ADD_SPACE = false;
  public int KEEP_BLANK_LINES_IN_CODE = 2;
  public int RIGHT_MARGIN = -1;
  public int BLANK_LINES_BEFORE_IMPORTS = 1;
  public int BLANK_LINES_AFTER_IMPORTS = 1;
  public int BLANK_LINES_BEFORE_METHOD_BODY = 0;
  public int BLANK_LINES_AFTER_CLASS_HEADER = 0;
  public int KEEP_BLANK_LINES_IN_DECLARATIONS = 2;
  public int KEEP_BLANK_LINES_BEFORE_RBRACE = 2;
  public boolean KEEP_LINE_BREAKS = true;
  public boolean SPACE_AROUND_ASSIGNMENT_OPERATORS = true;
  public boolean SPACE_AROUND_LOGICAL_OPERATORS = true;
  public boolean SPACE_AFTER_COMMA = true;
  public boolean SPACE_BEFORE_METHOD_LBRACE = true;
  public boolean SPACE_AROUND_SHIFT_OPERATORS = true;
  public boolean SPACE_AROUND_RELATIONAL_OPERATORS = true;
  public boolean SPACE_AROUND_MULTIPLICATIVE_OPERATORS = true;
  public boolean SPACE_AROUND_EQUALITY_OPERATORS = true;
  public boolean SPACE_AROUND_BITWISE_OPERATORS = true;
  public boolean SPACE_AROUND_ADDITIVE_OPERATORS = true;
  public boolean KEEP_SIMPLE_METHODS_IN_ONE_LINE = false;
  public boolean SPACE_WITHIN_BRACKETS = false;
  public boolean SPACE_BEFORE_WHILE_KEYWORD = true;
  public boolean SPACE_BEFORE_TRY_LBRACE = true;
  public boolean SPACE_BEFORE_SEMICOLON = false;
  public boolean SPACE_BEFORE_QUEST = true;
  public boolean SPACE_BEFORE_FINALLY_LBRACE = true;
  public boolean SPACE_BEFORE_FINALLY_KEYWORD = true;
  public boolean SPACE_BEFORE_ELSE_KEYWORD = true;
  public boolean SPACE_BEFORE_COLON = true;
  public boolean SPACE_BEFORE_CATCH_LBRACE = true;
  public boolean SPACE_BEFORE_CATCH_KEYWORD = true;
  public boolean SPACE_AFTER_SEMICOLON = true;
  public boolean SPACE_AFTER_QUEST = true;
  public boolean SPACE_AFTER_COLON = true;
  public boolean KEEP_CONTROL_STATEMENT_IN_ONE_LINE = true;
  public boolean FOR_STATEMENT_RPAREN_ON_NEXT_LINE = false;
  public boolean FOR_STATEMENT_LPAREN_ON_NEXT_LINE = false;
  public boolean FINALLY_ON_NEW_LINE = false;
  public boolean INDENT_BREAK_FROM_CASE = true;
}
