/*
 * Builds the built-in PHP structural-search templates in three categories: general declarations,
 * expressions and suspicious constructs. createPredefinedTemplates joins the three groups into one
 * array in that order. Each group method fills a local list through a lambda that fixes the
 * category and the PHP file type, so the entries differ only in name and pattern. Each entry
 * passes the same text as both name and reference name.
 */
package com.jetbrains.php.structuralsearch;

import com.intellij.structuralsearch.PredefinedConfigurationUtil;
import com.intellij.structuralsearch.plugin.ui.Configuration;
import com.intellij.util.TriConsumer;
import com.jetbrains.php.lang.PhpFileType;

import java.util.ArrayList;
import java.util.Collection;

public final class PhpPredefinedConfigurations {

  private static final String GENERAL_CATEGORY     = "PHP/General";
  private static final String EXPRESSIONS_CATEGORY = "PHP/Expressions";
  private static final String SUSPICIOUS_CATEGORY  = "PHP/Suspicious";

  private PhpPredefinedConfigurations() {
  }

  /**
   * Builds a new array on every call; Configuration.EMPTY_ARRAY only gives toArray the element
   * type.
   */
  public static Configuration[] createPredefinedTemplates() {
    final Collection<Configuration> configurations = new ArrayList<>();
    configurations.addAll(createGeneralConfigurations());
    configurations.addAll(createExpressionsConfigurations());
    configurations.addAll(createMiscConfigurations());
    return configurations.toArray(Configuration.EMPTY_ARRAY);
  }


  private static Collection<Configuration> createGeneralConfigurations() {
    final Collection<Configuration> configurations = new ArrayList<>();

    // The lambda appends to the captured local list, so the order of the calls below is the order
    // of the templates.
    final TriConsumer<String, String, String> addGeneralTemplate = (name, refName, template) ->
      configurations.add(
        PredefinedConfigurationUtil.createLegacyConfiguration(name, refName, template, GENERAL_CATEGORY, PhpFileType.INSTANCE)
      );

    addGeneralTemplate.accept("Class", "Class", "class 'a {}");
    // 'b+ lets one pattern match one or more public fields.
    addGeneralTemplate.accept("All public fields of the class", "All public fields of the class", "class '_a {public 'b+;}");
    addGeneralTemplate.accept("All public methods of the class", "All public methods of the class", "class '_a {public function 'b+()}");
    addGeneralTemplate.accept("All constants of the class", "All constants of the class", "class '_a {const 'b+}");
    addGeneralTemplate.accept("Interface", "Interface", "interface 'a {}");
    addGeneralTemplate.accept("Trait", "Trait", "trait 'a {}");
    addGeneralTemplate.accept("Class that extends another", "Class that extends another", "class 'a extends '_b {}");
    // The {2,2} count means exactly two interfaces, no more and no fewer.
    addGeneralTemplate.accept("Class that implements two interfaces", "Class that implements two interfaces","class 'a implements '_b{2,2} {}");

    return configurations;
  }

  private static Collection<Configuration> createExpressionsConfigurations() {
    final Collection<Configuration> configurations = new ArrayList<>();

    final TriConsumer<String, String, String> addExpressionTemplate = (name, refName, template) ->
      configurations.add(
        PredefinedConfigurationUtil.createLegacyConfiguration(name, refName, template, EXPRESSIONS_CATEGORY, PhpFileType.INSTANCE)
      );

    addExpressionTemplate.accept("Assignment", "Assignment", "'_a = '_b");
    // '_p{2,2} matches calls with exactly two arguments.
    addExpressionTemplate.accept("Function call with 2 parameters", "Function call with 2 parameters", "'a('_p{2,2})");
    addExpressionTemplate.accept("Instance method call", "Instance method call", "'_a->'_b()");
    addExpressionTemplate.accept("Static method call", "Static method call", "'_a::'_b()");
    addExpressionTemplate.accept("Field access", "Field access", "'_a->'_b");
    addExpressionTemplate.accept("Constructor call", "Constructor call", "new '_b()");
    addExpressionTemplate.accept("Instanceof", "Instanceof", "'_a instanceof '_b");

    return configurations;
  }

  /**
   * The group is filed under SUSPICIOUS_CATEGORY, not a separate misc category.
   */
  private static Collection<Configuration> createMiscConfigurations() {
    final Collection<Configuration> configurations = new ArrayList<>();

    final TriConsumer<String, String, String> addMiscTemplate = (name, refName, template) ->
      configurations.add(
        PredefinedConfigurationUtil.createLegacyConfiguration(name, refName, template, SUSPICIOUS_CATEGORY, PhpFileType.INSTANCE)
      );

    // Using '_a for both the class and the method means the method name must equal the class name.
    addMiscTemplate.accept("Old style constructor", "Old style constructor", "class '_a{1,1} {function '_a()}");
    // '_s{0,0} allows no statements, so only an empty body matches.
    addMiscTemplate.accept("Empty 'if' statement", "Empty 'if' statement", "if () {'_s{0,0}}");
    // The regex keeps method names that start with two underscores followed by at least one more
    // character.
    addMiscTemplate.accept("Explicit magic method call", "Explicit magic method call", "'_a->'_b:[regex( ^__.+$ )]()");
    addMiscTemplate.accept("Final method inside final class", "Final method inside final class", "final class '_a {public final function 'b+()}");
    addMiscTemplate.accept("Assigning the return value of new by reference", "Assigning the return value of new by reference", "'_a = &new '_b");
    // '_a{0,1} allows zero or one argument, so calls that pass a second argument do not match.
    addMiscTemplate.accept("'parse_str(...)' call without second parameter", "'parse_str(...)' call without second parameter", "parse_str('_a{0,1})");
    // The negated regex matches mode strings that do not end in "b"; the third and fourth
    // arguments are optional.
    addMiscTemplate.accept("'fopen(...)' call without binary safe modifier", "'fopen(...)' call without binary safe modifier", "fopen('_a, \"'_b:[!regex( ^.*b$ )]\", '_c{0,1}, '_d{0,1})");
    // The negated ref filter keeps arguments that do not refer to a define() call whose name
    // matches the listed constants.
    addMiscTemplate.accept("'error_reporting(...)' without predefined constant as argument", "'error_reporting(...)' without predefined constant as argument", "error_reporting('_a:[!ref( \"define(\\''_b:[regex( E_STRICT|E_DEPRECATED|E_USER_DEPRECATED|E_RECOVERABLE_ERROR|E_STRICT|E_ALL )]\\', '_c) \" )])");

    return configurations;
  }
}
