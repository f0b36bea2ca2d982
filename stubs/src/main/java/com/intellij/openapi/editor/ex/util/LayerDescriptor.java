// Stand-in for the IDE platform's LayerDescriptor: the highlighter of a layer of an editor highlighter, for the text of some tokens.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LayerDescriptor {
  private final SyntaxHighlighter myLayerHighlighter;
  private final String myTokenSeparator;
  private final TextAttributesKey myBackground;

  public LayerDescriptor(@NotNull SyntaxHighlighter layerHighlighter, @NotNull String tokenSeparator) {
    this(layerHighlighter, tokenSeparator, null);
  }

  public LayerDescriptor(@NotNull SyntaxHighlighter layerHighlighter, @NotNull String tokenSeparator, @Nullable TextAttributesKey background) {
    myLayerHighlighter = layerHighlighter;
    myTokenSeparator = tokenSeparator;
    myBackground = background;
  }

  @NotNull
  public SyntaxHighlighter getLayerHighlighter() {
    return myLayerHighlighter;
  }

  @NotNull
  public String getTokenSeparator() {
    return myTokenSeparator;
  }

  @Nullable
  public TextAttributesKey getBackgroundKey() {
    return myBackground;
  }
}
