package com.jetbrains.php.lang.inspections.regexp;

import org.jetbrains.annotations.NotNull;

/**
 * The PCRE pattern modifiers (the letters after the closing delimiter) that inspections look at.
 */
public enum PhpRegExpModifier {
  /** n (PHP 8.2): unnamed groups don't capture. */
  PCRE_N('n');

  private final char myCharacter;

  PhpRegExpModifier(char character) {
    myCharacter = character;
  }

  public @NotNull Character getCharacter() {
    return myCharacter;
  }
}
