/*
 * Answers where a PSI element sits within a composer.json file's structure. Most checks climb from
 * the element through its enclosing JsonProperty nodes and compare their names with fixed composer
 * section names, either at any depth or one level up. Other helpers tell whether a string literal
 * is a property key or a value, and combine both kinds of check to decide where file paths are
 * accepted.
 */
package com.jetbrains.php.composer.json;

import com.intellij.json.JsonDialectUtil;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpComposerJsonUtils {

  /**
   * Only insidePackagesSection reads this list, and it matches just the property directly above
   * the package entry.
   */
  @NonNls private static final List<String> PACKAGES_SECTIONS = List.of("require", "require-dev", "suggest", "replace", "conflict", "provide");
  @NonNls private static final List<String> PSR_SECTIONS = List.of("psr-0", "psr-4");
  @NonNls private static final List<String> AUTOLOAD_SECTIONS = List.of("autoload", "autoload-dev");
  /**
   * Combines the two autoload sections with other top-level keys, so a match on this list also
   * covers everything under autoload.
   */
  @NonNls private static final List<String>
    FILE_SUPPORTED_SECTIONS = ContainerUtil.concat(AUTOLOAD_SECTIONS, List.of("scripts", "readme",
                                                                              "include-path", "bin", "vendor-dir", "bin-dir",
                                                                              "data-dir", "cache-dir", "cache-files-dir",
                                                                              "cache-repo-dir", "target-dir", "cache-vcs-dir",
                                                                              "archive-dir", "archive", "capath", "cafile"));

  public static boolean insideComposerJson(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    return JsonDialectUtil.isStandardJson(element) &&
           file != null && "composer.json".equals(file.getName());
  }

  /**
   * Takes the nearest JsonProperty, which may be the element itself, and then the property
   * enclosing it. For a string in "require": {"a/b": "^1.0"}, the entry is "a/b" and the section
   * is "require", so the result is true. Deeper nesting is not matched.
   */
  public static boolean insidePackagesSection(@Nullable PsiElement element) {
    JsonProperty packageEntry = PhpPsiUtil.getParentOfClass(element, false, JsonProperty.class);
    JsonProperty section = PhpPsiUtil.getParentOfClass(packageEntry, JsonProperty.class);
    return section != null && PACKAGES_SECTIONS.contains(section.getName());
  }

  public static boolean insideAutoLoadSection(@Nullable PsiElement element) {
    return insideSection(element, PhpComposerJsonUtils.AUTOLOAD_SECTIONS);
  }

  public static boolean insidePsrSection(@Nullable PsiElement element) {
    return insideSection(element, PhpComposerJsonUtils.PSR_SECTIONS);
  }

  public static boolean insideLicenseSection(@Nullable PsiElement element) {
    return insideSection(element, "license");
  }

  public static boolean insideStabilitySection(@Nullable PsiElement element) {
    return insideSection(element, "minimum-stability");
  }

  public static boolean insideScriptsSection(@Nullable PsiElement element) {
    return insideSection(element, "scripts");
  }

  /**
   * Walks outward through each enclosing JsonProperty and stops at the first whose name equals
   * name. It returns false once no enclosing property is left.
   */
  public static boolean insideSection(@Nullable PsiElement element, @NonNls @NotNull String name) {
    element = PhpPsiUtil.getParentOfClass(element, JsonProperty.class);
    while (element != null) {
      if (name.equals(((JsonProperty)element).getName())) return true;
      element = PhpPsiUtil.getParentOfClass(element, JsonProperty.class);
    }
    return false;
  }

  /**
   * Same outward walk as insideSection, but matches names ending in suffix. For example, "-dev"
   * matches both "autoload-dev" and "require-dev".
   */
  public static boolean insideSectionWithSuffix(@Nullable PsiElement element, @NonNls @NotNull String suffix) {
    element = PhpPsiUtil.getParentOfClass(element, JsonProperty.class);
    while (element != null) {
      if (StringUtil.endsWith(((JsonProperty)element).getName(), suffix)) return true;
      element = PhpPsiUtil.getParentOfClass(element, JsonProperty.class);
    }
    return false;
  }

  private static boolean insideSection(@Nullable PsiElement element, @NotNull List<String> names) {
    element = PhpPsiUtil.getParentOfClass(element, JsonProperty.class);
    while (element != null) {
      if (names.contains(((JsonProperty)element).getName())) return true;
      element = PhpPsiUtil.getParentOfClass(element, JsonProperty.class);
    }
    return false;
  }

  /**
   * Outside any autoload section, files are allowed. Inside autoload, a psr-0 or psr-4 property
   * anywhere above the element forbids them. So a value under autoload.psr-4 gives false and one
   * under require gives true.
   */
  public static boolean allowFiles(@Nullable PsiElement element) {
    if (insideAutoLoadSection(element)) {
      return !insidePsrSection(element);
    }
    return true;
  }

  /**
   * Accepts only elements under a file-supported section that are not part of a property key.
   */
  public static boolean insideFilesSupportedSections(@Nullable PsiElement element) {
    if (element == null) return false;
    return insideSection(element, FILE_SUPPORTED_SECTIONS) &&
           !insidePropertyKey(element);
  }

  /**
   * A literal counts as a value when it is its property's value or an element of an array.
   */
  static boolean isValueLiteral(@NotNull JsonStringLiteral literal) {
    PsiElement parent = literal.getParent();
    return parent instanceof JsonProperty ? literal.equals(((JsonProperty)parent).getValue())
                                          : parent instanceof JsonArray;
  }

  /**
   * A literal whose parent is neither a property nor an array also counts as a key.
   */
  public static boolean isKeyLiteral(@Nullable JsonStringLiteral literal) {
    if (literal == null) return false;
    PsiElement parent = literal.getParent();
    return parent instanceof JsonProperty ? literal.equals(((JsonProperty)parent).getNameElement())
                                          : !(parent instanceof JsonArray);
  }

  /**
   * Searches upward from the element itself for a string literal. If there is none, parent is
   * null, which is not a JsonArray, so the result is true. Because of this,
   * insideFilesSupportedSections rejects elements outside string literals.
   */
  public static boolean insidePropertyKey(@Nullable PsiElement element) {
    if (element == null) return false;
    JsonStringLiteral stringLiteral = PhpPsiUtil.getParentOfClass(element, false, JsonStringLiteral.class);
    PsiElement parent = stringLiteral != null ? stringLiteral.getParent() : null;
    // A non-null parent implies stringLiteral is non-null here.
    return parent instanceof JsonProperty ? stringLiteral.equals(((JsonProperty)parent).getNameElement())
                                          : !(parent instanceof JsonArray);
  }
}
