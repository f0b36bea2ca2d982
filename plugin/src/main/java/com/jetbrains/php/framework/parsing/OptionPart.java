/*
 * Models one dash-prefixed option token from user input, optionally paired with a value, and
 * splits such options off the front of a token list. cutOption inspects the first token; if it
 * starts with a dash it is removed and matched against the given FrameworkOption list. The matched
 * option's value pattern decides whether the value is embedded in the token or taken from the next
 * token. Callers' lists shrink by one or two entries when an option is found.
 */
package com.jetbrains.php.framework.parsing;

import com.intellij.openapi.util.Pair;
import com.jetbrains.php.framework.data.FrameworkOption;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OptionPart extends UserInputPart {
  /**
   * Shared instance with empty text and no value.
   */
  public static final OptionPart EMPTY = new OptionPart("");

  private final String valueText;
  /**
   * Separates parts built with a value from those without; valueText stays null when this is
   * false.
   */
  private final boolean hasValue;

  public OptionPart(String text) {
    this(text, false, null);
  }

  public OptionPart(String text, @NotNull String valueText) {
    this(text, true, valueText);
  }

  private OptionPart(String text, boolean hasValue, String valueText) {
    super(text);
    this.valueText = valueText;
    this.hasValue = hasValue;
  }

  public String getValueText() {
    return valueText;
  }

  public boolean hasValue() {
    return hasValue;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    final OptionPart that = (OptionPart)o;
    if (hasValue != that.hasValue) {
      return false;
    }
    // Null-tolerant because the one-argument constructor leaves valueText null.
    if (valueText != null ? !valueText.equals(that.valueText) : that.valueText != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (valueText != null ? valueText.hashCode() : 0);
    result = 31 * result + (hasValue ? 1 : 0);
    return result;
  }

  @NonNls
  @Override
  public String toString() {
    // Shows only the fields declared here, not the inherited text.
    return "OptionPart{" +
           "valueText='" + valueText + '\'' +
           ", hasValue=" + hasValue +
           '}';
  }

  /**
   * Return OptionPart and remove all parts of it from list parts, or return null and do not alter parts otherwise.
   */
  @Nullable
  public static OptionPart cutOption(List<String> parts, List<FrameworkOption> params) {
    if (parts.isEmpty()) {
      return null;
    }
    final String option = parts.get(0);
    if (!isOption(option)) {
      return null;
    }
    // Removed before matching, so an unknown option is still consumed and returned as a plain
    // part.
    parts.remove(0);
    FrameworkOption frameworkOption = getMatchingOption(option, params);
    if (frameworkOption == null) {
      // Return plain option.
      return new OptionPart(option);
    }
    FrameworkOption.ValuePattern valuePattern = frameworkOption.getValuePattern();
    if (valuePattern == null) {
      return new OptionPart(option);
    }
    if (!valuePattern.hasSeparateValue()) {
      // The value lives in the same token, so the pattern splits it into option text and value.
      final Pair<String, String> optionAndValue = valuePattern.parseOptionAndValue(option);
      return new OptionPart(optionAndValue.getFirst(), optionAndValue.getSecond());
    }
    else {
      // A separate-value option at the end of the list yields a part with no value.
      if (parts.isEmpty()) {
        return new OptionPart(option);
      }
      String value = parts.get(0);
      // For example, ["-p", "80"] consumes both tokens, while ["-p", "-v"] consumes only "-p" and
      // leaves "-v" for the next call.
      if (!isOption(value)) {
        parts.remove(0);
        return new OptionPart(option, value);
      }
      else {
        return new OptionPart(option);
      }
    }
  }

  @Nullable
  private static FrameworkOption getMatchingOption(String part, List<FrameworkOption> params) {
    if (part == null) {
      return null;
    }
    // The first match in list order wins: options without a pattern match by exact name or
    // shortcut, and the rest defer to the pattern.
    for (FrameworkOption param : params) {
      if (param.getValuePattern() == null) {
        if (part.equals(param.getName()) || (param.hasShortcut() && part.equals(param.getShortcut()))) {
          return param;
        }
      }
      else if (param.getValuePattern().matches(param, part)) {
        return param;
      }
    }
    return null;
  }

  private static boolean isOption(String part) {
    // Any token beginning with a dash, including a lone "-", counts as an option.
    return part.startsWith("-");
  }
}
