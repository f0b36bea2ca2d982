package com.jetbrains.php.debug.util;

/**
 * Tells which characters XML 1.0 allows in a document, so that a debugger packet can be cleaned
 * of the others before it is parsed.
 */
public final class XMLChar {
  private XMLChar() {
  }

  public static boolean isValid(int c) {
    return c == 0x9 || c == 0xA || c == 0xD ||
           c >= 0x20 && c <= 0xD7FF ||
           c >= 0xE000 && c <= 0xFFFD ||
           c >= 0x10000 && c <= 0x10FFFF;
  }
}
