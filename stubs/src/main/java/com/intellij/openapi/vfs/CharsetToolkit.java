// Stand-in for the IDE platform's CharsetToolkit: charset helpers.
package com.intellij.openapi.vfs;

import java.nio.charset.Charset;

public final class CharsetToolkit {
  public static final Charset UTF8_CHARSET = java.nio.charset.StandardCharsets.UTF_8;

  private CharsetToolkit() {
  }

  /** The charset of that name, or null when the name is null or not known. */
  public static Charset forName(String name) {
    if (name == null) return null;
    try {
      return Charset.forName(name);
    }
    catch (IllegalArgumentException e) {
      return null;
    }
  }
}
