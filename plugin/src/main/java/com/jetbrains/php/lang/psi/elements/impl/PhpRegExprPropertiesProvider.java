package com.jetbrains.php.lang.psi.elements.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Unicode properties that PHP's PCRE patterns accept in \p{..} and \P{..}: the general categories, with a
 * description each. Script names are checked apart from these.
 */
public final class PhpRegExprPropertiesProvider {
  private static final String[][] PROPERTIES = {
    {"Any", "any character"},
    {"L&", "letter: upper, lower or title case"},
    {"Xan", "alphanumeric: letter or number"},
    {"Xps", "POSIX space"},
    {"Xsp", "Perl space"},
    {"Xwd", "Perl word character"},
    {"Xuc", "character that can be written as a universal character name"},
    {"C", "other"}, {"Cc", "control"}, {"Cf", "format"}, {"Cn", "unassigned"}, {"Co", "private use"}, {"Cs", "surrogate"},
    {"L", "letter"}, {"Ll", "lower case letter"}, {"Lm", "modifier letter"}, {"Lo", "other letter"},
    {"Lt", "title case letter"}, {"Lu", "upper case letter"},
    {"M", "mark"}, {"Mc", "spacing mark"}, {"Me", "enclosing mark"}, {"Mn", "non-spacing mark"},
    {"N", "number"}, {"Nd", "decimal number"}, {"Nl", "letter number"}, {"No", "other number"},
    {"P", "punctuation"}, {"Pc", "connector punctuation"}, {"Pd", "dash punctuation"}, {"Pe", "close punctuation"},
    {"Pf", "final punctuation"}, {"Pi", "initial punctuation"}, {"Po", "other punctuation"}, {"Ps", "open punctuation"},
    {"S", "symbol"}, {"Sc", "currency symbol"}, {"Sk", "modifier symbol"}, {"Sm", "mathematical symbol"}, {"So", "other symbol"},
    {"Z", "separator"}, {"Zl", "line separator"}, {"Zp", "paragraph separator"}, {"Zs", "space separator"},
  };

  private PhpRegExprPropertiesProvider() {
  }

  /**
   * Each property as {name, description}.
   */
  public static String @NotNull [][] getAllKnownProperties() {
    return PROPERTIES.clone();
  }

  /**
   * The description of the named property, or null where the name is none of them.
   */
  public static @Nullable String getPropertyDescription(@Nullable String name) {
    if (name == null) return null;
    for (String[] property : PROPERTIES) {
      if (property[0].equals(name)) return property[1];
    }
    return null;
  }
}
