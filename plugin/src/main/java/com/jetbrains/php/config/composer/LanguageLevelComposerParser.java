package com.jetbrains.php.config.composer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.CharFilter;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LanguageLevelComposerParser {

  @NotNull
  public static PhpLanguageLevel getMinRequiredLanguageLevel(@Nullable String value, @NotNull Project project){
    PhpLanguageLevel settingsLevel = PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel();
    // upper bounds, negations and combined constraints are not interpreted; keep the configured level
    if (StringUtil.isEmpty(value) || StringUtil.startsWithChar(value, '<') || StringUtil.containsAnyChar(value, "!&,")) {
      return settingsLevel;
    }
    if (StringUtil.contains(value, "|")) {
      List<String> versions = StringUtil.split(value, "|");
      // Alternatives joined by '|' are resolved one by one and the lowest level wins, so
      // "^7.4|^8.0" yields the level for 7.4.
      return versions.stream().map(e -> getMinRequiredLanguageLevel(e, project)).min(Enum::compareTo).orElse(settingsLevel);
    }

    // All whitespace is dropped, so ">= 7.2" is read the same as ">=7.2".
    value = StringUtil.strip(value, CharFilter.NOT_WHITESPACE_FILTER);
    // true unless the constraint is a plain '>', which excludes the given version itself
    boolean isStrict = true;
    if (StringUtil.startsWith(value, ">=")) {
      value = value.substring(2);
    }
    else if (StringUtil.contains(value, "-")) {
      // For a hyphen range only the lower bound counts: "7.1 - 7.4" becomes "7.1".
      value = StringUtil.split(value, "-").get(0);
    }
    else if (StringUtil.contains(value, "*")) {
      // A wildcard keeps the part before '*' without its trailing dot: "7.*" becomes "7", and then
      // "7.0" below.
      value = StringUtil.trimEnd(StringUtil.split(value, "*").get(0), ".");
    }
    else if (StringUtil.startsWithChar(value, '~') || StringUtil.startsWithChar(value, '^')) {
      value = value.substring(1);
    }
    else if (StringUtil.startsWithChar(value, '>')) {
      value = value.substring(1);
      isStrict = false;
    }
    // A bare major version such as "8" is read as "8.0".
    if (!value.contains(".")) {
      value += ".0";
    }
    PhpLanguageLevel requiredLevel = PhpLanguageLevel.parse(value);
    if (requiredLevel != null) {
      // Enum order is ascending, so the first match is the lowest level that satisfies the bound.
      for (PhpLanguageLevel next : PhpLanguageLevel.values()) {
        boolean minimalRequired = isStrict ? next.compareTo(requiredLevel) >= 0 : next.compareTo(requiredLevel) > 0;
        if (minimalRequired) {
          return next;
        }
      }
    }

    // Unparsable versions, or bounds above every known level, keep the configured level.
    return settingsLevel;
  }

  private static final java.util.regex.Pattern SINGLE_CONSTRAINT =
    java.util.regex.Pattern.compile("(>=|>|\\^|~|=)?\\s*(\\d+(?:\\.\\d+)*(?:\\.\\*)?)");

  /**
   * Reads a constraint that names one version with at most one operator, as ">=7.1", "^8.0" or
   * "7.*"; null for anything else (alternatives, ranges, upper bounds).
   */
  public static @Nullable ParsedComposerLanguageLevel parseSingleLanguageLevel(@Nullable String value) {
    if (value == null) return null;
    java.util.regex.Matcher matcher = SINGLE_CONSTRAINT.matcher(value.trim());
    if (!matcher.matches()) return null;
    return new ParsedComposerLanguageLevel(StringUtil.notNullize(matcher.group(1)), matcher.group(2));
  }

  /**
   * A single version constraint split into its operator prefix and its version.
   */
  public static final class ParsedComposerLanguageLevel {
    private final String myPrefix;
    private final String myVersion;

    ParsedComposerLanguageLevel(@NotNull String prefix, @NotNull String version) {
      myPrefix = prefix;
      myVersion = version;
    }

    public @NotNull String getPrefix() {
      return myPrefix;
    }

    /** False for a wildcard version such as "7.*". */
    public boolean isConcreteVersionSpecified() {
      return !myVersion.contains("*");
    }

    /** True when the constraint admits the version itself and every later one (">=", "^", "~"). */
    public boolean isInclusiveHigher() {
      return myPrefix.equals(">=") || myPrefix.equals("^") || myPrefix.equals("~");
    }
  }
}
