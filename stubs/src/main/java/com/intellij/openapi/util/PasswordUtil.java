// Stand-in for the IDE platform's PasswordUtil: the stored form of a password, each character as hex; this hides, it does not encrypt.
package com.intellij.openapi.util;

public final class PasswordUtil {
  private PasswordUtil() {
  }

  public static String encodePassword(String password) {
    StringBuilder b = new StringBuilder();
    for (char c : password.toCharArray()) b.append(String.format("%04x", (int)c));
    return b.toString();
  }

  public static String decodePassword(String encoded) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i + 4 <= encoded.length(); i += 4) b.append((char)Integer.parseInt(encoded.substring(i, i + 4), 16));
    return b.toString();
  }
}
