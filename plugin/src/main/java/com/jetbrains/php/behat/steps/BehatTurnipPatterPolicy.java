/*
 * Turns a Turnip-style step pattern into a regular expression, and applies to any pattern.
 * Optional words are rewritten first, then word alternatives, then ":name" placeholders.
 */
package com.jetbrains.php.behat.steps;

import com.intellij.openapi.util.text.StringUtil;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class BehatTurnipPatterPolicy implements BehatPatternPolicy {
  public static final BehatTurnipPatterPolicy INSTANCE = new BehatTurnipPatterPolicy();

  private static final Pattern PLACEHOLDER_REGEXP = Pattern.compile(":\\w+");
  /**
   * The doubled backslashes are needed because a backslash escapes the next character in a
   * replacement string, so the output contains \w.
   */
  private static final String ANY_TOKEN = "((\"[^\"]+\")|('[^']+')|(\\\\w+([.,]\\\\w+)?))";
  private static final Pattern OPTIONAL_WORD_REGEXP = Pattern.compile("(\\s)?\\(([\\w\\s]+)\\)(\\s)?");
  private static final String OPTIONAL_WORD_TOKEN = "(($1)?($2)?($3)?)";
  private static final Pattern ALTERNATIVE_WORD_REGEXP = Pattern.compile("(\\w+)/(\\w+)");
  private static final String ALTERNATIVE_WORD_TOKEN = "($1|$2)";

  private BehatTurnipPatterPolicy() {
  }

  @Override
  public boolean isApplicable(@NotNull String regex) {
    return true;
  }

  @Override
  @NotNull
  public String process(@NotNull String regex) {
    String result = OPTIONAL_WORD_REGEXP.matcher(StringUtil.newBombedCharSequence(regex, 1000)).replaceAll(OPTIONAL_WORD_TOKEN);
    result = ALTERNATIVE_WORD_REGEXP.matcher(StringUtil.newBombedCharSequence(result, 1000)).replaceAll(ALTERNATIVE_WORD_TOKEN);
    result = PLACEHOLDER_REGEXP.matcher(StringUtil.newBombedCharSequence(result, 1000)).replaceAll(ANY_TOKEN);
    return result;
  }
}
