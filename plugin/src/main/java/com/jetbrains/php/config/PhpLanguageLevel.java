/*
 * Lists the PHP language levels the plugin knows, in ascending order. Each level carries a version
 * string, a localized name and description, and the set of language features it enables. From
 * PHP550 on, each level copies the feature set of the level before it and adds its own, so
 * features build up along the chain. PHP530 and PHP540 start from empty sets, so PHP540 does not
 * carry PHP530's features. Static lookups turn a version string or phpinfo into a level, ordering
 * checks rely on declaration order, and current reads the level configured for a project.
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

public enum PhpLanguageLevel {
  /**
   * A root level built without a base, so its set holds only these five features.
   */
  PHP530("5.3.0",
         message("PhpLanguageLevel.5.3.0.presentable.name"),
         message("PhpLanguageLevel.5.3.0.short.description"),
         PhpLanguageFeature.VAR_CONTINUE_ARGUMENT,
         PhpLanguageFeature.VAR_BREAK_ARGUMENT,
         PhpLanguageFeature.VAR_CONTINUE_ZERO_ARGUMENT,
         PhpLanguageFeature.VAR_BREAK_ZERO_ARGUMENT,
         PhpLanguageFeature.CALL_TIME_PASS_BY_REFERENCE),

  /**
   * Also a root level: its set is only the listed features and excludes PHP530's, yet every later
   * level inherits from it through the base chain.
   */
  PHP540("5.4.0",
         message("PhpLanguageLevel.5.4.0.presentable.name"),
         message("PhpLanguageLevel.5.4.0.short.description"),
         PhpLanguageFeature.TRAITS,
         PhpLanguageFeature.SHORT_ARRAY_SYNTAX,
         PhpLanguageFeature.CLASS_MEMBER_ACCESS_ON_INSTANTIATION,
         PhpLanguageFeature.ARRAY_DEREFERENCING,
         PhpLanguageFeature.THIS_IN_CLOSURE,
         PhpLanguageFeature.SELF_IN_CLOSURE,
         PhpLanguageFeature.PARENT_IN_CLOSURE,
         PhpLanguageFeature.STATIC_IN_CLOSURE,
         PhpLanguageFeature.BINARY_LITERAL,
         PhpLanguageFeature.LITERAL_IN_STATIC_CALL,
         PhpLanguageFeature.BUILT_IN_WEB_SERVER),

  /**
   * The first level with a base: PHP540's features are copied in before these are added, so
   * hasFeature(TRAITS) is true here and on every later level.
   */
  PHP550("5.5.0",
         message("PhpLanguageLevel.5.5.0.presentable.name"),
         message("PhpLanguageLevel.5.5.0.short.description"),
         PHP540,
         PhpLanguageFeature.FINALLY,
         PhpLanguageFeature.GENERATORS,
         PhpLanguageFeature.FOREACH_LIST,
         PhpLanguageFeature.EMPTY_ANY_EXPRESSION,
         PhpLanguageFeature.IMMEDIATE_DEREFERENCING,
         PhpLanguageFeature.CLASS_NAME_CONST),

  PHP560("5.6.0",
         message("PhpLanguageLevel.5.6.0.presentable.name"),
         message("PhpLanguageLevel.5.6.0.short.description"),
         PHP550,
         PhpLanguageFeature.CONSTANT_SCALAR_EXPRESSIONS,
         PhpLanguageFeature.VARIADIC_FUNCTIONS,
         PhpLanguageFeature.ARGUMENT_UNPACKING,
         PhpLanguageFeature.EXPONENTIATION,
         PhpLanguageFeature.USE_FUNCTION_AND_CONST),

  /**
   * From this level on, the version string has no patch part ("7.0"), while the earlier ones do
   * ("5.6.0"), and from() matches exactly on this text.
   */
  PHP700("7.0",
         message("PhpLanguageLevel.7.0.0.presentable.name"),
         message("PhpLanguageLevel.7.0.0.short.description"),
         PHP560,
         PhpLanguageFeature.RETURN_TYPES,
         PhpLanguageFeature.SCALAR_TYPE_HINTS,
         PhpLanguageFeature.SPACESHIP_OPERATOR,
         PhpLanguageFeature.COALESCE_OPERATOR,
         PhpLanguageFeature.GROUPED_USE,
         PhpLanguageFeature.KEYWORD_NAMES,
         PhpLanguageFeature.UNIFORM_VARIABLE_SYNTAX,
         PhpLanguageFeature.ANONYMOUS_CLASSES),

  PHP710("7.1",
         message("PhpLanguageLevel.7.1.0.presentable.name"),
         message("PhpLanguageLevel.7.1.0.short.description"),
         PHP700,
         PhpLanguageFeature.RETURN_VOID,
         PhpLanguageFeature.NULLABLES,
         PhpLanguageFeature.ITERABLE_TYPE_HINT,
         PhpLanguageFeature.CATCH_MULTIPLE,
         PhpLanguageFeature.LIST_KEYS,
         PhpLanguageFeature.LIST_ASSIGN,
         PhpLanguageFeature.CLASS_CONSTANT_VISIBILITY,
         PhpLanguageFeature.NEGATIVE_NUMERIC_INDICES),

  PHP720("7.2",
         message("PhpLanguageLevel.7.2.0.presentable.name"),
         message("PhpLanguageLevel.7.2.0.short.description"),
         PHP710,
         PhpLanguageFeature.OBJECT_TYPE_HINT,
         PhpLanguageFeature.ABSTRACT_FUNCTION_OVERRIDE,
         PhpLanguageFeature.TRAILING_COMMA_IN_GROUP_USES),

  PHP730("7.3",
         message("PhpLanguageLevel.7.3.0.presentable.name"),
         message("PhpLanguageLevel.7.3.0.short.description"),
         PHP720,
         PhpLanguageFeature.LITERAL_IN_INSTANCEOF,
         PhpLanguageFeature.TRAILING_COMMA_IN_FUNCTION_CALL,
         PhpLanguageFeature.FLEXIBLE_HEREDOCS),

  PHP740("7.4",
         message("PhpLanguageLevel.7.4.0.presentable.name"),
         message("PhpLanguageLevel.7.4.0.short.description"),
         PHP730,
         PhpLanguageFeature.TYPED_PROPERTIES,
         PhpLanguageFeature.SPREAD_OPERATOR_IN_ARRAY,
         PhpLanguageFeature.COALESCE_ASSIGN,
         PhpLanguageFeature.ARROW_FUNCTION_SYNTAX,
         PhpLanguageFeature.NUMERIC_LITERALS_SEPARATORS),

  PHP800("8.0",
         message("PhpLanguageLevel.8.0.0.presentable.name"),
         message("PhpLanguageLevel.8.0.0.short.description"),
         PHP740,
         PhpLanguageFeature.UNION_TYPES,
         PhpLanguageFeature.NAMESPACED_NAME_AS_SINGLE_TOKEN,
         PhpLanguageFeature.NULLSAFE_DEREFERENCING,
         PhpLanguageFeature.ABSTRACT_PRIVATE_TRAIT_METHODS,
         PhpLanguageFeature.MIXED_TYPE_HINT,
         PhpLanguageFeature.STATIC_RETURN_TYPE_HINT,
         PhpLanguageFeature.TRAILING_COMMA_IN_PARAMETER_LIST,
         PhpLanguageFeature.TRAILING_COMMA_IN_CLOSURE_USE_LIST,
         PhpLanguageFeature.NAMED_ARGUMENTS,
         PhpLanguageFeature.MATCH_EXPRESSION,
         PhpLanguageFeature.THROW_EXPRESSION,
         PhpLanguageFeature.NON_CAPTURING_CATCHES,
         PhpLanguageFeature.CLASS_NAME_LITERAL_ON_OBJECT,
         PhpLanguageFeature.ATTRIBUTES,
         PhpLanguageFeature.PROPERTY_PROMOTION),

  PHP810("8.1",
         message("PhpLanguageLevel.8.1.0.presentable.name"),
         message("PhpLanguageLevel.8.1.0.short.description"),
         PHP800,
         PhpLanguageFeature.ENUM_CLASSES,
         PhpLanguageFeature.RETURN_NEVER,
         PhpLanguageFeature.FINAL_CLASS_CONSTANTS,
         PhpLanguageFeature.INTERSECTION_TYPES,
         PhpLanguageFeature.READONLY_PROPERTIES,
         PhpLanguageFeature.EXPLICIT_OCTAL_LITERAL,
         PhpLanguageFeature.NEW_IN_INIT,
         PhpLanguageFeature.FIRST_CLASS_CALLABLE),

  PHP820("8.2",
         message("PhpLanguageLevel.8.2.0.presentable.name"),
         message("PhpLanguageLevel.8.2.0.short.description"),
         PHP810,
         PhpLanguageFeature.READONLY_CLASSES,
         PhpLanguageFeature.STANDALONE_NULL_FALSE,
         PhpLanguageFeature.TRUE_TYPE,
         PhpLanguageFeature.INTERSECTION_AND_UNION_IN_SAME_TYPE,
         PhpLanguageFeature.CONSTANTS_IN_TRAITS),

  PHP830("8.3",
         message("PhpLanguageLevel.8.3.0.presentable.name"),
         message("PhpLanguageLevel.8.3.0.short.description"),
         PHP820,
         PhpLanguageFeature.TYPED_CLASS_CONSTANTS,
         PhpLanguageFeature.ANONYMOUS_READONLY_CLASSES,
         PhpLanguageFeature.DYNAMIC_CLASS_CONSTANT,
         PhpLanguageFeature.ARBITRARY_STATIC_VARIABLE_INITIALIZERS,
         PhpLanguageFeature.ATTRIBUTE_OVERRIDE),

  PHP840("8.4",
         message("PhpLanguageLevel.8.4.0.presentable.name"),
         message("PhpLanguageLevel.8.4.0.short.description"),
         PHP830,
         PhpLanguageFeature.NEW_WITHOUT_PARENTHESES,
         PhpLanguageFeature.PROPERTY_HOOKS,
         PhpLanguageFeature.ASYMMETRIC_VISIBILITY),

  /**
   * The last constant, so it is the greatest level for isAtLeast and isLessThan.
   */
  PHP850("8.5",
         message("PhpLanguageLevel.8.5.0.presentable.name"),
         message("PhpLanguageLevel.8.5.0.short.description"),
         PHP840,
         PhpLanguageFeature.FINAL_PROPERTY_PROMOTION,
         PhpLanguageFeature.CLONE_WITH_PROPERTIES,
         PhpLanguageFeature.CLOSURES_IN_CONSTANT_EXPRESSIONS,
         PhpLanguageFeature.ATTRIBUTES_ON_CONSTANTS,
         PhpLanguageFeature.PIPE_OPERATOR,
         PhpLanguageFeature.ARRAY_FIRST_LAST,
         PhpLanguageFeature.NO_DISCARD_ATTRIBUTE,
         PhpLanguageFeature.CAST_TO_VOID);

  /**
   * The fallback that from() returns when no version string matches.
   */
  public static final PhpLanguageLevel DEFAULT = PHP560;

  private final @NotNull String myVersionString;
  private final @NotNull String myPresentableName;
  private final @Nls @NotNull String myShortDescription;
  /**
   * Filled once in the constructor and read only by hasFeature and by the constructor of a level
   * that names this one as its base.
   */
  private final @NotNull Set<PhpLanguageFeature> myFeatures;

  /**
   * Used by the root levels; the feature set is just the given varargs, and duplicates collapse in
   * the EnumSet.
   */
  PhpLanguageLevel(@NotNull String versionString, @NotNull String presentableName, @NotNull @Nls String shortDescription, PhpLanguageFeature @NotNull ... languageFeatures) {
    myVersionString = versionString;
    myPresentableName = presentableName;
    myShortDescription = shortDescription;
    myFeatures = EnumSet.noneOf(PhpLanguageFeature.class);
    Collections.addAll(myFeatures, languageFeatures);
  }

  /**
   * The base must be a constant declared earlier, so its feature set is already complete when
   * copied. Copying into a new EnumSet means later additions here never change the base's set.
   */
  PhpLanguageLevel(@NotNull String versionString, @NotNull String presentableName, @NotNull @Nls String shortDescription, @NotNull PhpLanguageLevel base, PhpLanguageFeature @NotNull ... languageFeatures) {
    myVersionString = versionString;
    myPresentableName = presentableName;
    myShortDescription = shortDescription;
    myFeatures = EnumSet.noneOf(PhpLanguageFeature.class);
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

  /**
   * A constant-time EnumSet lookup that includes features inherited through the base chain.
   */
  public boolean hasFeature(final @NotNull PhpLanguageFeature languageFeature) {
    return myFeatures.contains(languageFeature);
  }

  /**
   * Compares the whole version string exactly and never returns null. For example, "7.4" gives
   * PHP740 and "5.6.0" gives PHP560, but "7.4.0" matches no level and falls back to DEFAULT,
   * PHP560.
   */
  public static @NotNull PhpLanguageLevel from(final @NotNull String versionString) {
    for (PhpLanguageLevel level : values()) {
      if (level.getVersionString().equals(versionString)) {
        return level;
      }
    }
    return DEFAULT;
  }

  /** The language level of the interpreter that reported this phpinfo, from its short version. */
  public static @Nullable PhpLanguageLevel parse(final @NotNull com.jetbrains.php.config.phpInfo.PhpInfo phpInfo) {
    // Uses only the short version. The result is null when that version has fewer than two
    // dot-separated parts or names no known level.
    return parse(phpInfo.getShortVersion());
  }

  public static @Nullable PhpLanguageLevel parse(final @NotNull String versionString) {
    // Splits on each dot. Further parts such as a patch number or a suffix are ignored below.
    List<String> split = StringUtil.split(versionString, ".");

    // A single part such as "8" cannot form a key, so the method returns null.
    if (split.size() > 1) {
      String majorVersion = split.get(0);
      String minorVersion = split.get(1);
      // Rebuilds the enum constant name from major and minor. For example, "8.1.12" gives "PHP" +
      // "8" + "1" + "0" = "PHP810". A two-digit minor such as "8.10" gives "PHP8100", which
      // matches no level.
      String phpLevelKey = "PHP" + majorVersion + minorVersion + "0";

      // Matches on name() rather than the version string, which avoids the "5.6.0" versus "7.0"
      // difference between the constants.
      for (PhpLanguageLevel level : values()) {
        if (level.name().equals(phpLevelKey)) {
          return level;
        }
      }
    }

    // Also reached when the key names no declared level, for example "4.4.9" giving "PHP440".
    return null;
  }

  /**
   * compareTo follows enum declaration order, so PHP810.isAtLeast(PHP800) is true and
   * PHP800.isAtLeast(PHP800) is also true.
   */
  public boolean isAtLeast(final @NotNull PhpLanguageLevel languageLevel) {
    return compareTo(languageLevel) >= 0;
  }

  /**
   * A strict comparison: PHP800.isLessThan(PHP800) is false.
   */
  public boolean isLessThan(final @NotNull PhpLanguageLevel languageLevel) {
    return compareTo(languageLevel) < 0;
  }

  /**
   * Looks up the project-level PhpProjectSharedConfiguration service each time and returns
   * whatever level it reports, so the result follows the project's setting rather than any cached
   * value.
   */
  public static @NotNull PhpLanguageLevel current(final @NotNull Project project) {
    return project.getService(PhpProjectSharedConfiguration.class).getLanguageLevel();
  }
}
