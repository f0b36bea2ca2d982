// Stand-in for the database plug-in's LengthUnit: the unit a type's size counts in.
package com.intellij.database.model;

import java.util.Locale;

public enum LengthUnit {
  NONE, CHAR, BYTE, DIGIT;

  public static LengthUnit of(String text) {
    String s = text.trim().toUpperCase(Locale.ENGLISH);
    if (s.endsWith("S")) s = s.substring(0, s.length() - 1);
    return valueOf(s);
  }
}
