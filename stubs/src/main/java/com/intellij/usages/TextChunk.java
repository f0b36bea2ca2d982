// Stand-in for the IDE platform's TextChunk: a piece of a usage's text with its look.
package com.intellij.usages;

import com.intellij.ui.SimpleTextAttributes;
import org.jetbrains.annotations.NotNull;

public class TextChunk {
  public static final TextChunk[] EMPTY_ARRAY = new TextChunk[0];

  private final SimpleTextAttributes myAttributes;
  private final String myText;

  public TextChunk(@NotNull SimpleTextAttributes attributes, @NotNull String text) {
    myAttributes = attributes;
    myText = text;
  }

  public @NotNull String getText() {
    return myText;
  }

  /** The colours of the piece; this stand-in keeps no background. */
  public @NotNull SimpleTextAttributes getSimpleAttributesIgnoreBackground() {
    return myAttributes;
  }

  @Override
  public String toString() {
    return myText;
  }

}
