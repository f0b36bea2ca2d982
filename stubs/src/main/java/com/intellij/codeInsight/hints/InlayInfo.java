// Stand-in for the IDE platform's InlayInfo: a parameter hint text shown at an offset.
package com.intellij.codeInsight.hints;

import org.jetbrains.annotations.NotNull;

public class InlayInfo {
  private final String myText;
  private final int myOffset;

  public InlayInfo(@NotNull String text, int offset) {
    myText = text;
    myOffset = offset;
  }

  public @NotNull String getText() {
    return myText;
  }

  public int getOffset() {
    return myOffset;
  }
}
