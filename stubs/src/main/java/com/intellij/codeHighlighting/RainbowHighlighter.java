// Stand-in for the IDE platform's RainbowHighlighter: colours for the "semantic highlighting" of variables.
package com.intellij.codeHighlighting;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

public final class RainbowHighlighter {
  private static final int PALETTE_SIZE = 5;

  private RainbowHighlighter() {
  }

  /** Demo text tags for each rainbow colour, each line opened with the given prefix. */
  public static @NotNull String generatePaletteExample(@NotNull String indent) {
    StringBuilder result = new StringBuilder();
    for (int i = 1; i <= PALETTE_SIZE; i++) {
      result.append(indent).append("<rainbow").append(i).append(">Color#").append(i).append("</rainbow").append(i).append(">");
    }
    return result.toString();
  }

  /** The demo-text tags of the palette with their attribute keys. */
  public static @NotNull Map<String, TextAttributesKey> createRainbowHLM() {
    Map<String, TextAttributesKey> result = new HashMap<>();
    for (int i = 1; i <= PALETTE_SIZE; i++) {
      result.put("rainbow" + i, TextAttributesKey.createTextAttributesKey("RAINBOW_COLOR" + i));
    }
    return result;
  }
}
