/*
 * Defines the text attribute keys that Blade highlighting uses. Each key falls back to a standard
 * IDE color, so a color scheme that does not set a Blade key still shows it in a matching style.
 */
package com.jetbrains.php.blade.highlighter;

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.HighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;

import org.jetbrains.annotations.NonNls;

public class BladeHighlighter {
  private static TextAttributesKey create(@NonNls String name, TextAttributesKey origin) {
    // The BLADE_ prefix keeps these key names separate from other languages' keys with the same
    // suffix.
    return TextAttributesKey.createTextAttributesKey("BLADE_" + name, origin);
  }

  public static final TextAttributesKey COMMENT =
      create("COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT);
  public static final TextAttributesKey BAD_CHARACTER =
      create("BAD_CHARACTER", HighlighterColors.BAD_CHARACTER);
  public static final TextAttributesKey DIRECTIVE =
      create("DIRECTIVE", DefaultLanguageHighlighterColors.KEYWORD);
  public static final TextAttributesKey TEXT_BLOCK_BOUNDARY =
      create("TEXT_BLOCK_BOUNDARY", DefaultLanguageHighlighterColors.BRACES);
}
