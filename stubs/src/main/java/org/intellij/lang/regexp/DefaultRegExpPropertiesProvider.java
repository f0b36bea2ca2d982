// Stand-in for the IDE platform's DefaultRegExpPropertiesProvider: the character classes every regexp dialect knows.
package org.intellij.lang.regexp;

import org.jetbrains.annotations.NotNull;

public final class DefaultRegExpPropertiesProvider {
  private static final DefaultRegExpPropertiesProvider INSTANCE = new DefaultRegExpPropertiesProvider();
  private static final String[][] CHARACTER_CLASSES = {
    {"d", "digit: [0-9]"}, {"D", "nondigit: [^0-9]"}, {"s", "whitespace"}, {"S", "non-whitespace"},
    {"w", "word character: [a-zA-Z_0-9]"}, {"W", "nonword character: [^\\w]"}
  };

  private DefaultRegExpPropertiesProvider() {
  }

  public static @NotNull DefaultRegExpPropertiesProvider getInstance() {
    return INSTANCE;
  }

  /**
   * This stub lists only six classes, while the platform's provider lists more escapes, boundaries
   * among them.
   */
  public String @NotNull [][] getKnownCharacterClasses() {
    return CHARACTER_CLASSES.clone();
  }
}
