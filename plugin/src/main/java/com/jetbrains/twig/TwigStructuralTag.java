package com.jetbrains.twig;

import org.jetbrains.annotations.NotNull;

/**
 * The type of a tag that opens, splits or closes a Twig statement ("if", "else", "endif", ...); the
 * parser gives a tag this type when its name equals getTagName().
 */
public class TwigStructuralTag extends TwigCompositeElementType {
  private final String myTagName;

  public TwigStructuralTag(@NotNull String debugName, @NotNull String tagName) {
    super(debugName);
    myTagName = tagName;
  }

  @NotNull
  public String getTagName() {
    return myTagName;
  }
}
