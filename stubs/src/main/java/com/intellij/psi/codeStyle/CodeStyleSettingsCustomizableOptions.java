// Stand-in for the IDE platform's CodeStyleSettingsCustomizableOptions: titles of the option groups and choices on code style pages.
package com.intellij.psi.codeStyle;

public class CodeStyleSettingsCustomizableOptions {
  private static final CodeStyleSettingsCustomizableOptions INSTANCE = new CodeStyleSettingsCustomizableOptions();

  public static CodeStyleSettingsCustomizableOptions getInstance() {
    return INSTANCE;
  }

  /**
   * Fixed English titles here; the platform reads these titles from its message bundle, so they
   * follow the IDE's display language.
   */
  public final String SPACES_AROUND_OPERATORS = "Around operators";
  public final String SPACES_BEFORE_PARENTHESES = "Before parentheses";
  public final String SPACES_IN_TERNARY_OPERATOR = "In ternary operator (?:)";
  public final String SPACES_OTHER = "Other";
  public final String SPACES_WITHIN = "Within";
  public final String BLANK_LINES = "Minimum blank lines";
  public final String BLANK_LINES_KEEP = "Keep maximum blank lines";
  public final String WRAPPING_ARRAY_INITIALIZER = "Array initializer";
  public final String WRAPPING_ASSIGNMENT = "Assignment statement";
  public final String WRAPPING_BRACES = "Braces placement";
  public final String WRAPPING_CALL_CHAIN = "Chained method calls";
  public final String WRAPPING_COMMENTS = "Comments";
  public final String WRAPPING_FIELDS_VARIABLES_GROUPS = "Group declarations";
  public final String WRAPPING_IF_STATEMENT = "'if()' statement";
  public final String WRAPPING_METHOD_ARGUMENTS_WRAPPING = "Method call arguments";
  public final String WRAPPING_METHOD_PARAMETERS = "Method declaration parameters";
  public final String[] WRAP_OPTIONS = {"Do not wrap", "Wrap if long", "Chop down if long", "Wrap always"};
  public final String[] WRAP_OPTIONS_FOR_SINGLETON = {"Do not wrap", "Wrap if long", "Wrap always"};
  public final String[] BRACE_PLACEMENT_OPTIONS = {"End of line", "Next line if wrapped", "Next line", "Next line shifted",
    "Next line, each shifted"};
}
