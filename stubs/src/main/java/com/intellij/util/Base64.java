// Stand-in for the IDE platform's Base64: decodes base64 text.
package com.intellij.util;

public final class Base64 {
  private Base64() {
  }

  public static byte[] decode(String text) {
    return java.util.Base64.getMimeDecoder().decode(text);
  }
}
