// Stand-in for the IDE platform's UsageTreeColorsScheme: the color scheme the usage tree draws with.
package com.intellij.usageView;

import com.intellij.openapi.editor.colors.EditorColorsScheme;

public class UsageTreeColorsScheme {
  private static final UsageTreeColorsScheme INSTANCE = new UsageTreeColorsScheme();
  private final EditorColorsScheme myScheme = new EditorColorsScheme() {
    @Override
    public String getName() {
      return "Default";
    }
  };

  public static UsageTreeColorsScheme getInstance() {
    return INSTANCE;
  }

  public EditorColorsScheme getScheme() {
    return myScheme;
  }
}
