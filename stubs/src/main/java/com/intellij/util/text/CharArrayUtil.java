// Stand-in for the IDE platform's CharArrayUtil: scanning character sequences.
package com.intellij.util.text;

import org.jetbrains.annotations.NotNull;

public final class CharArrayUtil {
  private CharArrayUtil() {
  }

  /** Whether {@code buffer} holds {@code s} at {@code offset}, not reading at or past {@code bufferEnd}. */
  public static boolean regionMatches(@NotNull CharSequence buffer, int offset, int bufferEnd, @NotNull CharSequence s) {
    int len = s.length();
    if (offset < 0 || offset + len > bufferEnd || bufferEnd > buffer.length()) return false;
    for (int i = 0; i < len; i++) {
      if (buffer.charAt(offset + i) != s.charAt(i)) return false;
    }
    return true;
  }

  public static boolean regionMatches(@NotNull CharSequence text, int offset, @NotNull CharSequence part) {
    if (offset < 0 || offset + part.length() > text.length()) return false;
    for (int i = 0; i < part.length(); i++) {
      if (text.charAt(offset + i) != part.charAt(i)) return false;
    }
    return true;
  }

  /** The first offset from the given one on whose character is not among the given ones. */
  public static int shiftForward(@NotNull CharSequence text, int offset, @NotNull String chars) {
    while (offset < text.length() && chars.indexOf(text.charAt(offset)) >= 0) offset++;
    return offset;
  }

  /** The last offset from the given one back whose character is not among the given ones; -1 when none. */
  public static int shiftBackward(@NotNull CharSequence text, int offset, @NotNull String chars) {
    if (offset >= text.length()) return offset;
    while (offset >= 0 && chars.indexOf(text.charAt(offset)) >= 0) offset--;
    return offset;
  }

  public static int indexOf(@NotNull CharSequence text, @NotNull CharSequence part, int from) {
    return text.toString().indexOf(part.toString(), from);
  }

  public static int indexOf(@NotNull CharSequence text, @NotNull CharSequence part, int from, int to) {
    int index = text.toString().indexOf(part.toString(), from);
    return index >= 0 && index + part.length() <= to ? index : -1;
  }

  public static int lastIndexOf(@NotNull CharSequence text, @NotNull CharSequence part, int from) {
    return text.toString().lastIndexOf(part.toString(), from);
  }

  public static boolean containLineBreaks(@NotNull CharSequence text) {
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\n' || c == '\r') return true;
    }
    return false;
  }

  /** The first offset from the given one on whose character is among the given ones; the length when none. */
  public static int shiftForwardUntil(@NotNull CharSequence text, int offset, @NotNull String chars) {
    while (offset < text.length() && chars.indexOf(text.charAt(offset)) < 0) offset++;
    return offset;
  }

  /** The last offset from the given one back whose character is among the given ones; -1 when none. */
  public static int shiftBackwardUntil(@NotNull CharSequence text, int offset, @NotNull String chars) {
    if (offset >= text.length()) return offset;
    while (offset >= 0 && chars.indexOf(text.charAt(offset)) < 0) offset--;
    return offset;
  }
}
