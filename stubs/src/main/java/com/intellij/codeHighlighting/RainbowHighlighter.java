// Stand-in for the IDE platform's RainbowHighlighter: colours each variable by its name; here only the palette keys and
// the sample text that colour settings pages show.
package com.intellij.codeHighlighting;

import com.intellij.openapi.editor.colors.TextAttributesKey;

import java.util.HashMap;
import java.util.Map;

public final class RainbowHighlighter {
  private static final int PALETTE_SIZE = 5;
  private static final TextAttributesKey[] RAINBOW_KEYS = new TextAttributesKey[PALETTE_SIZE];

  static {
    for (int i = 0; i < PALETTE_SIZE; i++) {
      RAINBOW_KEYS[i] = TextAttributesKey.createTextAttributesKey("RAINBOW_COLOR" + (i + 1));
    }
  }

  private RainbowHighlighter() {
  }

  /** The tag of each palette colour (rainbow1 ...) mapped to its key, in a map the caller may add to. */
  public static Map<String, TextAttributesKey> createRainbowHLM() {
    Map<String, TextAttributesKey> map = new HashMap<>();
    for (int i = 0; i < PALETTE_SIZE; i++) map.put("rainbow" + (i + 1), RAINBOW_KEYS[i]);
    return map;
  }

  /** Sample text showing each palette colour on its own line, the lines joined by the given separator. */
  public static String generatePaletteExample(String indent) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < PALETTE_SIZE; i++) {
      String tag = "rainbow" + (i + 1);
      sb.append(indent).append('<').append(tag).append(">Rainbow color ").append(i + 1).append("</").append(tag).append('>');
    }
    return sb.toString();
  }
}
