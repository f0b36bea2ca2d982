// Stand-in for the IDE platform's DiffColors: the colour keys of diff views.
package com.intellij.openapi.diff;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public final class DiffColors {
  public static final TextAttributesKey DIFF_INSERTED = TextAttributesKey.createTextAttributesKey("DIFF_INSERTED");

  private DiffColors() {
  }
}
