/*
 * Lists the supported PHP language levels, each with a version string, a display name, a short
 * description and the set of PhpLanguageFeature constants it enables. hasFeature checks membership
 * in that set. parse maps a stored version string back to a constant, falling back to DEFAULT for
 * anything unrecognized.
 */
package com.jetbrains.php.config;

import com.google.common.collect.Sets;
import com.jetbrains.php.PhpBundle;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public enum PhpLanguageLevel {
  /**
   * Each feature set holds only the features listed in its own constant, so PHP540 does not
   * include PHP530's three features and hasFeature(VAR_BREAK_ARGUMENT) is false for it.
   */
  PHP530("5.3.0", PhpBundle.message("PhpLanguageLevel.5.3.0.presentable.name"), PhpBundle.message("PhpLanguageLevel.5.3.0.short.description"), PhpLanguageFeature.VAR_CONTINUE_ARGUMENT, PhpLanguageFeature.VAR_BREAK_ARGUMENT, PhpLanguageFeature.CALL_TIME_PASS_BY_REFERENCE),
  PHP540("5.4.0", PhpBundle.message("PhpLanguageLevel.5.4.0.presentable.name"), PhpBundle.message("PhpLanguageLevel.5.4.0.short.description"), PhpLanguageFeature.TRAITS, PhpLanguageFeature.SHORT_ARRAY_SYNTAX, PhpLanguageFeature.CLASS_MEMBER_ACCESS_ON_INSTANTIATION, PhpLanguageFeature.ARRAY_DEREFERENCING, PhpLanguageFeature.THIS_IN_CLOSURE, PhpLanguageFeature.BINARY_LITERAL, PhpLanguageFeature.LITERAL_IN_STATIC_CALL),
  ;

  /**
   * Also the result parse returns for unknown version strings.
   */
  public static final PhpLanguageLevel DEFAULT = PHP540;

  @NotNull
  private final String myVersionString;

  @NotNull
  private final String myPresentableName;

  @NotNull
  private final String myShortDescription;

  @NotNull
  private final Set<PhpLanguageFeature> myFeatures;

  PhpLanguageLevel(@NotNull final String versionString, @NotNull final String presentableName, @NotNull final String shortDescription, @NotNull final PhpLanguageFeature... languageFeatures) {
    myVersionString = versionString;
    myPresentableName = presentableName;
    myShortDescription = shortDescription;
    // The varargs array is copied into a HashSet, so a level declared with no features gets an
    // empty set and hasFeature returns false for every feature.
    myFeatures = Sets.newHashSet(languageFeatures);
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

  public boolean hasFeature(@NotNull final PhpLanguageFeature languageFeature) {
    return myFeatures.contains(languageFeature);

  }

  /**
   * Compares against each constant's version string in turn, so "5.3.0" gives PHP530, "5.4.0"
   * gives PHP540 and "7.0" falls through to DEFAULT.
   */
  @NotNull
  public static PhpLanguageLevel parse(@NotNull final String versionString) {
    if (PHP530.getVersionString().equals(versionString)) {
      return PHP530;
    }
    if (PHP540.getVersionString().equals(versionString)) {
      return PHP540;
    }

    return DEFAULT;
  }
}
