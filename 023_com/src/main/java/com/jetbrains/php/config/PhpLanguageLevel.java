/*
 * Models the supported PHP language levels as an ordered enum, each holding a version string,
 * localized display texts and the set of language features it allows. Feature sets are built
 * during class initialisation: a level either lists its features alone or copies those of an
 * earlier base level and adds its own, and hasFeature answers capability checks by looking up that
 * set. Declaration order doubles as version order for isAtLeast. The lookup from matches the exact
 * stored version string and falls back to DEFAULT, while parse builds a constant name from the
 * major and minor numbers and returns null when nothing matches.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.phpInfo.PhpInfo;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum PhpLanguageLevel {
  /**
   * PHP530 and PHP540 use the constructor without a base, so each starts from an empty set; PHP540
   * therefore does not report the break, continue and call-time pass-by-reference features listed
   * here, and hasFeature returns true for them only on PHP530.
   */
  PHP530("5.3.0", PhpBundle.message("PhpLanguageLevel.5.3.0.presentable.name"),
         PhpBundle.message("PhpLanguageLevel.5.3.0.short.description"),
         PhpLanguageFeature.VAR_CONTINUE_ARGUMENT, PhpLanguageFeature.VAR_BREAK_ARGUMENT,
         PhpLanguageFeature.VAR_CONTINUE_ZERO_ARGUMENT, PhpLanguageFeature.VAR_BREAK_ZERO_ARGUMENT,
         PhpLanguageFeature.CALL_TIME_PASS_BY_REFERENCE),
  PHP540("5.4.0", PhpBundle.message("PhpLanguageLevel.5.4.0.presentable.name"),
         PhpBundle.message("PhpLanguageLevel.5.4.0.short.description"),
         PhpLanguageFeature.TRAITS, PhpLanguageFeature.SHORT_ARRAY_SYNTAX, PhpLanguageFeature.CLASS_MEMBER_ACCESS_ON_INSTANTIATION,
         PhpLanguageFeature.ARRAY_DEREFERENCING, PhpLanguageFeature.THIS_IN_CLOSURE, PhpLanguageFeature.SELF_IN_CLOSURE,
         PhpLanguageFeature.PARENT_IN_CLOSURE, PhpLanguageFeature.STATIC_IN_CLOSURE, PhpLanguageFeature.BINARY_LITERAL,
         PhpLanguageFeature.LITERAL_IN_STATIC_CALL, PhpLanguageFeature.BUILT_IN_WEB_SERVER),
  /**
   * From this level on each constant names its predecessor as base, so features accumulate: PHP720
   * holds everything listed from PHP540 through PHP720.
   */
  PHP550("5.5.0", PhpBundle.message("PhpLanguageLevel.5.5.0.presentable.name"),
         PhpBundle.message("PhpLanguageLevel.5.5.0.short.description"),
         PHP540,
         PhpLanguageFeature.FINALLY, PhpLanguageFeature.GENERATORS, PhpLanguageFeature.FOREACH_LIST,
         PhpLanguageFeature.EMPTY_ANY_EXPRESSION, PhpLanguageFeature.IMMEDIATE_DEREFERENCING,
         PhpLanguageFeature.CLASS_NAME_CONST),
  PHP560("5.6.0", PhpBundle.message("PhpLanguageLevel.5.6.0.presentable.name"),
         PhpBundle.message("PhpLanguageLevel.5.6.0.short.description"),
         PHP550,
         PhpLanguageFeature.CONSTANT_SCALAR_EXPRESSIONS, PhpLanguageFeature.VARIADIC_FUNCTIONS, PhpLanguageFeature.ARGUMENT_UNPACKING,
         PhpLanguageFeature.EXPONENTIATION, PhpLanguageFeature.USE_FUNCTION_AND_CONST),
  /**
   * The version string is "7", not "7.0", so from("7") finds this level while from("7.0") falls
   * back to DEFAULT.
   */
  PHP700("7", PhpBundle.message("PhpLanguageLevel.7.0.0.presentable.name"),
         PhpBundle.message("PhpLanguageLevel.7.0.0.short.description"),
         PHP560,
         PhpLanguageFeature.RETURN_TYPES, PhpLanguageFeature.SCALAR_TYPE_HINTS, PhpLanguageFeature.SPACESHIP_OPERATOR,
         PhpLanguageFeature.COALESCE_OPERATOR, PhpLanguageFeature.GROUPED_USE, PhpLanguageFeature.KEYWORD_NAMES,
         PhpLanguageFeature.UNIFORM_VARIABLE_SYNTAX, PhpLanguageFeature.ANONYMOUS_CLASSES),
  PHP710("7.1", PhpBundle.message("PhpLanguageLevel.7.1.0.presentable.name"),
         PhpBundle.message("PhpLanguageLevel.7.1.0.short.description"),
         PHP700,
         PhpLanguageFeature.RETURN_VOID, PhpLanguageFeature.NULLABLES, PhpLanguageFeature.ITERABLE_TYPE_HINT,
         PhpLanguageFeature.CATCH_MULTIPLE, PhpLanguageFeature.LIST_KEYS, PhpLanguageFeature.LIST_ASSIGN,
         PhpLanguageFeature.CLASS_CONSTANT_VISIBILITY),
  PHP720("7.2", PhpBundle.message("PhpLanguageLevel.7.2.0.presentable.name"),
         PhpBundle.message("PhpLanguageLevel.7.2.0.short.description"),
         PHP710,
         PhpLanguageFeature.OBJECT_TYPE_HINT, PhpLanguageFeature.ABSTRACT_FUNCTION_OVERRIDE);

  /**
   * Returned by from when no version string matches exactly.
   */
  public static final PhpLanguageLevel DEFAULT = PHP560;

  @NotNull
  private final String myVersionString;
  @NotNull
  private final String myPresentableName;
  @NotNull
  private final String myShortDescription;
  /**
   * Filled once in a constructor and afterwards only read through hasFeature.
   */
  @NotNull
  private final Set<PhpLanguageFeature> myFeatures;

  PhpLanguageLevel(@NotNull String versionString,
                   @NotNull String presentableName,
                   @NotNull String shortDescription,
                   @NotNull PhpLanguageFeature ... languageFeatures) {
    myVersionString = versionString;
    myPresentableName = presentableName;
    myShortDescription = shortDescription;
    // EnumSet gives compact storage and constant-time lookup for the enum-keyed features.
    myFeatures = EnumSet.noneOf(PhpLanguageFeature.class);
    Collections.addAll(myFeatures, languageFeatures);
  }

  PhpLanguageLevel(@NotNull String versionString,
                   @NotNull String presentableName,
                   @NotNull String shortDescription,
                   @NotNull PhpLanguageLevel base,
                   @NotNull PhpLanguageFeature ... languageFeatures) {
    myVersionString = versionString;
    myPresentableName = presentableName;
    myShortDescription = shortDescription;
    myFeatures = EnumSet.noneOf(PhpLanguageFeature.class);
    // Reading the base level's set works because the base is declared, and so already constructed,
    // earlier in the enum; copying it keeps this level's additions out of the base.
    myFeatures.addAll(base.myFeatures);
    Collections.addAll(myFeatures, languageFeatures);
  }

  @NotNull
  public String getPresentableName() {
    return myPresentableName;
  }

  @NotNull
  public String getVersionString() {
    return myVersionString;
  }

  @NotNull
  public String getShortDescription() {
    return myShortDescription;
  }

  public boolean hasFeature(@NotNull PhpLanguageFeature languageFeature) {
    return myFeatures.contains(languageFeature);
  }

  /**
   * Find <code>PhpLanguageLevel</code> item by version string representation.
   * If no value is found, than <code>DEFAULT</code> constant is returned.
   *
   * @param versionString the PHP language level version string representation
   * @return <code>PhpLanguageLevel</code> value
   */
  @NotNull
  public static PhpLanguageLevel from(@NotNull String versionString) {
    // The comparison is exact and case-sensitive, so "7.1.0" does not match "7.1" and yields
    // DEFAULT, which is PHP560.
    for (PhpLanguageLevel level : values()) {
      if (level.getVersionString().equals(versionString)) {
        return level;
      }
    }
    return DEFAULT;
  }

  /**
   * Determine the language level from the PHP version stored in the given PHP info.
   *
   * @param phpInfo PHP info holding the version
   * @return php language level from phpinfo or null if it cannot be determined
   */
  @Nullable
  public static PhpLanguageLevel parse(@NotNull PhpInfo phpInfo) {
    return parse(phpInfo.getVersion());
  }

  /**
   * Parse value from PHP version, using its major and minor numbers.
   *
   * @param versionString PHP version string, e.g. "7.1.3"
   * @return php language level for the version or null if it cannot be determined
   */
  @Nullable
  public static PhpLanguageLevel parse(@NotNull String versionString) {
    // Example: "7.1.3" splits into 7, 1 and 3 and builds "PHP710", and "5.3.29" builds "PHP530". A
    // string without a dot, such as "7", fails the size check and returns null.
    final List<String> versionNumbers = StringUtil.split(versionString, ".");
    if (versionNumbers.size() > 1) {
      String majorVersion = versionNumbers.get(0);
      String minorVersion = versionNumbers.get(1);
      // Matching is against enum constant names, so a version with no declared level ends in null:
      // "8.0.1" gives "PHP800", and "7.10" gives "PHP7100".
      String versionMatchName = "PHP" + majorVersion + minorVersion + "0";
      for (PhpLanguageLevel languageLevel : values()) {
        if (languageLevel.name().equals(versionMatchName)) {
          return languageLevel;
        }
      }
    }
    return null;
  }

  public boolean isAtLeast(@NotNull PhpLanguageLevel languageLevel) {
    // compareTo follows declaration order, so PHP720.isAtLeast(PHP560) is true and a level is
    // always at least itself.
    return compareTo(languageLevel) >= 0;
  }
}
