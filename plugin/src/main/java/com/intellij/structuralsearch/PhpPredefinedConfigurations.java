/*
 * Builds the built-in PHP structural-search templates for the PHP file type.
 * createPredefinedTemplates joins three groups into one array, in a fixed order: general,
 * expressions, then the group filed under the suspicious category. Each group method fills its own
 * list through a local BiConsumer, which wraps a display name and a pattern with
 * PredefinedConfigurationUtil.createSearchTemplateInfo, adding the group's category and
 * PhpFileType. The class keeps no state, and its private constructor prevents instances.
 */
package com.intellij.structuralsearch;

import com.intellij.structuralsearch.plugin.ui.Configuration;
import com.jetbrains.php.lang.PhpFileType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.BiConsumer;

public class PhpPredefinedConfigurations {
  private PhpPredefinedConfigurations() {
  }

  /**
   * Category strings use a "PHP/..." path form, so every template is grouped under a PHP parent.
   */
  private static final String GENERAL_CATEGORY = "PHP/General";
  private static final String EXPRESSIONS_CATEGORY = "PHP/Expressions";
  private static final String SUSPICIOUS_CATEGORY = "PHP/Suspicious";

  public static Configuration[] createPredefinedTemplates() {
    final Collection<Configuration> result = new ArrayList<>();

    result.addAll(createGeneralConfigurations());
    result.addAll(createExpressionsConfigurations());
    result.addAll(createMiscConfigurations());

    // The returned array keeps insertion order, so templates appear group by group in the order
    // added above.
    return result.toArray(Configuration.EMPTY_ARRAY);
  }

  private static Collection<Configuration> createGeneralConfigurations() {
    final Collection<Configuration> result = new ArrayList<>();
    final BiConsumer<String, String> addGeneralTemplate =
      (name, template) -> result.add(PredefinedConfigurationUtil.createSearchTemplateInfo(name, template, GENERAL_CATEGORY, PhpFileType.INSTANCE));

    addGeneralTemplate.accept("Class", "class 'a {}");
    // The trailing "+" lets 'b match one or more public members in a single match.
    addGeneralTemplate.accept("All public fields of the class", "class '_a {public 'b+}");
    addGeneralTemplate.accept("All public methods of the class", "class '_a {public function 'b+()}");
    addGeneralTemplate.accept("All constants of the class", "class '_a {const 'b+}");
    addGeneralTemplate.accept("Interface", "interface 'a {}");
    addGeneralTemplate.accept("Trait", "trait 'a {}");
    addGeneralTemplate.accept("Class that extends another", "class 'a extends '_b {}");
    // The {2,2} count constraint requires exactly two implemented interfaces, so classes with one
    // or three do not match.
    addGeneralTemplate.accept("Class that implements two interfaces", "class 'a implements '_b{2,2} {}");

    return result;
  }

  private static Collection<Configuration> createExpressionsConfigurations() {
    final Collection<Configuration> result = new ArrayList<>();
    final BiConsumer<String, String> addExpressionTemplate =
      (name, template) -> result.add(PredefinedConfigurationUtil.createSearchTemplateInfo(name, template, EXPRESSIONS_CATEGORY, PhpFileType.INSTANCE));

    addExpressionTemplate.accept("Assignment", "'_a = '_b");
    // '_p{2,2} admits only calls with exactly two arguments.
    addExpressionTemplate.accept("Function call with 2 parameters", "'a('_p{2,2})");
    addExpressionTemplate.accept("Instance method call", "'_a->'_b()");
    addExpressionTemplate.accept("Static method call", "'_a::'_b()");
    addExpressionTemplate.accept("Field access", "'_a->'_b");
    addExpressionTemplate.accept("Constructor call", "new '_b()");
    addExpressionTemplate.accept("Instanceof", "'_a instanceof '_b");

    return result;
  }

  /**
   * Despite its name, this group files every template under SUSPICIOUS_CATEGORY.
   */
  private static Collection<Configuration> createMiscConfigurations() {
    final Collection<Configuration> result = new ArrayList<>();
    final BiConsumer<String, String> addMiscTemplate =
      (name, template) -> result.add(PredefinedConfigurationUtil.createSearchTemplateInfo(name, template, SUSPICIOUS_CATEGORY, PhpFileType.INSTANCE));

    // Reusing '_a for both the class and the method name forces the two names to be equal, which
    // is what identifies an old-style constructor.
    addMiscTemplate.accept("Old style constructor", "class '_a{1,1} {function '_a()}");
    // '_s{0,0} allows zero statements, so only an if with an empty body matches.
    addMiscTemplate.accept("Empty 'if' statement", "if () {'_s{0,0}}");
    // The regex constraint keeps only method names starting with two underscores and having at
    // least one more character, such as __get.
    addMiscTemplate.accept("Explicit magic method call", "'_a->'_b:[regex( ^__.+$ )]()");
    addMiscTemplate.accept("Final method inside final class", "final class '_a {public final function 'b+()}");
    addMiscTemplate.accept("Assigning the return value of new by reference", "'_a = &new '_b");
    // {0,1} allows at most one argument, so a call that passes the second argument falls outside
    // the pattern.
    addMiscTemplate.accept("'parse_str(...)' call without second parameter", "parse_str('_a{0,1})");
    addMiscTemplate.accept("'fopen(...)' call without binary safe modifier",
                           "fopen('_a, \"'_b:[!regex( ^.*b$ )]\", '_c{0,1}, '_d{0,1})");
    addMiscTemplate.accept("'error_reporting(...)' without predefined constant as argument",
                           "error_reporting('_a:[!ref( \"define(\\''_b:[regex( E_STRICT|E_DEPRECATED|E_USER_DEPRECATED|E_RECOVERABLE_ERROR|E_STRICT|E_ALL )]\\', '_c) \" )])");
    return result;
  }
}
