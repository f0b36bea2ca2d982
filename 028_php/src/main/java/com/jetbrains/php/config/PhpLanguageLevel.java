/*
 * Models the PHP versions the plugin understands as an ordered enum. Each constant carries a
 * stored version string, display texts from the message bundle, and the set of language features
 * it allows. Most constants build their feature set by copying the set of the constant passed as
 * base and adding their own, so features accumulate along the chain from PHP540 to PHP840. Callers
 * turn settings text into a level with from, which matches the exact version string, or with
 * parse, which matches major and minor digits against constant names. They then query the level
 * with hasFeature or compare levels with isAtLeast, which relies on declaration order, and current
 * reads the level stored for a project.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.PhpFrontBackBundle.message;
import static com.jetbrains.php.config.PhpLanguageFeature.*;

public enum PhpLanguageLevel {
  /**
   * PHP530 and PHP540 use the constructor without a base, so PHP540 starts only from its own list,
   * and none of PHP530's features, such as CALL_TIME_PASS_BY_REFERENCE, carry into any later
   * level.
   */
  PHP530("5.3.0", message("PhpLanguageLevel.5.3.0.presentable.name"), message("PhpLanguageLevel.5.3.0.short.description"),
         VAR_CONTINUE_ARGUMENT, VAR_BREAK_ARGUMENT, VAR_CONTINUE_ZERO_ARGUMENT, VAR_BREAK_ZERO_ARGUMENT, CALL_TIME_PASS_BY_REFERENCE),

  PHP540("5.4.0", message("PhpLanguageLevel.5.4.0.presentable.name"), message("PhpLanguageLevel.5.4.0.short.description"),
         TRAITS, SHORT_ARRAY_SYNTAX, CLASS_MEMBER_ACCESS_ON_INSTANTIATION, ARRAY_DEREFERENCING, THIS_IN_CLOSURE, SELF_IN_CLOSURE,
         PARENT_IN_CLOSURE, STATIC_IN_CLOSURE, BINARY_LITERAL, LITERAL_IN_STATIC_CALL, BUILT_IN_WEB_SERVER),

  PHP550("5.5.0", message("PhpLanguageLevel.5.5.0.presentable.name"), message("PhpLanguageLevel.5.5.0.short.description"), PHP540,
         FINALLY, GENERATORS, FOREACH_LIST, EMPTY_ANY_EXPRESSION, IMMEDIATE_DEREFERENCING, CLASS_NAME_CONST),

  PHP560("5.6.0", message("PhpLanguageLevel.5.6.0.presentable.name"), message("PhpLanguageLevel.5.6.0.short.description"), PHP550,
         CONSTANT_SCALAR_EXPRESSIONS, VARIADIC_FUNCTIONS, ARGUMENT_UNPACKING, EXPONENTIATION, USE_FUNCTION_AND_CONST),

  /**
   * From here on version strings have two parts ("7.0") while the 5.x levels use three ("5.6.0");
   * from needs the exact form, so from("7.0.0") finds no match and yields DEFAULT.
   */
  PHP700("7.0", message("PhpLanguageLevel.7.0.0.presentable.name"), message("PhpLanguageLevel.7.0.0.short.description"), PHP560,
         RETURN_TYPES, SCALAR_TYPE_HINTS, SPACESHIP_OPERATOR, COALESCE_OPERATOR, GROUPED_USE, KEYWORD_NAMES, UNIFORM_VARIABLE_SYNTAX,
         ANONYMOUS_CLASSES),

  PHP710("7.1", message("PhpLanguageLevel.7.1.0.presentable.name"), message("PhpLanguageLevel.7.1.0.short.description"), PHP700,
         RETURN_VOID, NULLABLES, ITERABLE_TYPE_HINT, CATCH_MULTIPLE, LIST_KEYS, LIST_ASSIGN, CLASS_CONSTANT_VISIBILITY,
         NEGATIVE_NUMERIC_INDICES),

  PHP720("7.2", message("PhpLanguageLevel.7.2.0.presentable.name"), message("PhpLanguageLevel.7.2.0.short.description"), PHP710,
         OBJECT_TYPE_HINT, ABSTRACT_FUNCTION_OVERRIDE, TRAILING_COMMA_IN_GROUP_USES),

  PHP730("7.3", message("PhpLanguageLevel.7.3.0.presentable.name"), message("PhpLanguageLevel.7.3.0.short.description"), PHP720,
         LITERAL_IN_INSTANCEOF, TRAILING_COMMA_IN_FUNCTION_CALL, FLEXIBLE_HEREDOCS),

  PHP740("7.4", message("PhpLanguageLevel.7.4.0.presentable.name"), message("PhpLanguageLevel.7.4.0.short.description"), PHP730,
         TYPED_PROPERTIES, SPREAD_OPERATOR_IN_ARRAY, COALESCE_ASSIGN, ARROW_FUNCTION_SYNTAX, NUMERIC_LITERALS_SEPARATORS),

  PHP800("8.0", message("PhpLanguageLevel.8.0.0.presentable.name"), message("PhpLanguageLevel.8.0.0.short.description"), PHP740,
         UNION_TYPES, NAMESPACED_NAME_AS_SINGLE_TOKEN,
         NULLSAFE_DEREFERENCING, ABSTRACT_PRIVATE_TRAIT_METHODS, MIXED_TYPE_HINT, STATIC_RETURN_TYPE_HINT,
         TRAILING_COMMA_IN_PARAMETER_LIST, TRAILING_COMMA_IN_CLOSURE_USE_LIST, NAMED_ARGUMENTS, MATCH_EXPRESSION, THROW_EXPRESSION,
         NON_CAPTURING_CATCHES, CLASS_NAME_LITERAL_ON_OBJECT, ATTRIBUTES, PROPERTY_PROMOTION),

  PHP810("8.1", message("PhpLanguageLevel.8.1.0.presentable.name"), message("PhpLanguageLevel.8.1.0.short.description"), PHP800,
         ENUM_CLASSES, RETURN_NEVER, FINAL_CLASS_CONSTANTS,
         INTERSECTION_TYPES, READONLY_PROPERTIES, EXPLICIT_OCTAL_LITERAL, NEW_IN_INIT, FIRST_CLASS_CALLABLE),

  PHP820("8.2", message("PhpLanguageLevel.8.2.0.presentable.name"), message("PhpLanguageLevel.8.2.0.short.description"), PHP810,
         READONLY_CLASSES, STANDALONE_NULL_FALSE, TRUE_TYPE, INTERSECTION_AND_UNION_IN_SAME_TYPE, CONSTANTS_IN_TRAITS),

  PHP830("8.3", message("PhpLanguageLevel.8.3.0.presentable.name"), message("PhpLanguageLevel.8.3.0.short.description"), PHP820,
         TYPED_CLASS_CONSTANTS, ANONYMOUS_READONLY_CLASSES, DYNAMIC_CLASS_CONSTANT, ARBITRARY_STATIC_VARIABLE_INITIALIZERS,
         ATTRIBUTE_OVERRIDE),

  PHP840("8.4", message("PhpLanguageLevel.8.4.0.presentable.name"), message("PhpLanguageLevel.8.4.0.short.description"), PHP830,
         NEW_WITHOUT_PARENTHESES, PROPERTY_HOOKS, ASYMMETRIC_VISIBILITY);

  /**
   * Fallback returned by from for unknown strings and the starting level of a fresh project State;
   * it is PHP560, not the newest level.
   */
  public static final PhpLanguageLevel DEFAULT = PHP560;

  @NotNull
  private final String myVersionString;

  @NotNull
  private final String myPresentableName;

  private final @Nls @NotNull String myShortDescription;

  @NotNull
  private final Set<PhpLanguageFeature> myFeatures;

  PhpLanguageLevel(final @NotNull String versionString,
                   final @NotNull String presentableName,
                   final @Nls @NotNull String shortDescription,
                   final PhpLanguageFeature @NotNull ... languageFeatures) {
    myVersionString = versionString;
    myPresentableName = presentableName;
    myShortDescription = shortDescription;
    // An EnumSet keyed on PhpLanguageFeature makes hasFeature a cheap contains check, and each
    // level owns its own set rather than sharing the base's.
    myFeatures = EnumSet.noneOf(PhpLanguageFeature.class);

    Collections.addAll(myFeatures, languageFeatures);
  }

  PhpLanguageLevel(final @NotNull String versionString,
                   final @NotNull String presentableName,
                   final @Nls @NotNull String shortDescription,
                   @NotNull PhpLanguageLevel base,
                   final PhpLanguageFeature @NotNull ... languageFeatures) {
    myVersionString = versionString;
    myPresentableName = presentableName;
    myShortDescription = shortDescription;
    myFeatures = EnumSet.noneOf(PhpLanguageFeature.class);

    // Copies the base level's features first, so PHP550 holds all of PHP540's features plus
    // FINALLY, GENERATORS and the rest; the base must be declared above this constant, since enum
    // constants are created in declaration order.
    myFeatures.addAll(base.myFeatures);

    Collections.addAll(myFeatures, languageFeatures);
  }

  public @NotNull @NlsSafe String getPresentableName() {
    return myPresentableName;
  }

  public @NotNull String getVersionString() {
    return myVersionString;
  }

  public @NotNull @Nls String getShortDescription() {
    return myShortDescription;
  }

  public boolean hasFeature(@NotNull PhpLanguageFeature languageFeature) {
    return myFeatures.contains(languageFeature);
  }

  /**
   * Returns the language level corresponding to the specified version string.
   * The default language level is returned if no language level is registered for the specified version string.
   *
   * @param versionString the version string for which the language level is requested.
   */
  public static @NotNull PhpLanguageLevel from(@NotNull String versionString) {
    // Linear scan in declaration order with exact, case-sensitive equality; the version strings
    // are all distinct, so at most one constant can match.
    for (PhpLanguageLevel level : values()) {
      if (level.getVersionString().equals(versionString)) {
        return level;
      }
    }
    return DEFAULT;
  }

  public static @Nullable PhpLanguageLevel parse(@NotNull String versionString) {
    // With "7.4.1" the pieces are 7, 4 and 1; only the first two are used, giving the name
    // "PHP740", so patch numbers are ignored.
    List<String> split = StringUtil.split(versionString, ".");
    // A string without a dot, such as "8", gives a single piece and returns null; digits that form
    // no constant name, such as "8.10" giving "PHP8100", also return null rather than DEFAULT.
    if (split.size() > 1) {
      String majorVersion = split.get(0);
      String minorVersion = split.get(1);
      final String enumName = "PHP" + majorVersion + minorVersion + "0";
      for (PhpLanguageLevel level : values()) {
        if (level.name().equals(enumName)) {
          return level;
        }
      }
    }
    return null;
  }

  /**
   * Returns <tt>true</tt> if and only if the current language level
   * is equal to or higher than the specified one.
   *
   * @param languageLevel language level for which to check the current level.
   * @return Is the current language level at least {@code languageLevel}?
   */
  public boolean isAtLeast(@NotNull PhpLanguageLevel languageLevel) {
    // Enum compareTo follows declaration order, so this is only correct because the constants run
    // from oldest to newest; for example PHP810.isAtLeast(PHP740) is true, and inserting a level
    // out of order would change every comparison.
    return compareTo(languageLevel) >= 0;
  }

  /**
   * Fetches the project's PhpProjectSharedConfiguration service on each call; that service answers
   * DEFAULT when it has no state.
   */
  public static @NotNull PhpLanguageLevel current(@NotNull Project project) {
    return project.getService(PhpProjectSharedConfiguration.class).getLanguageLevel();
  }
}
