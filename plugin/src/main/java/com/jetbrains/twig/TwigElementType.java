package com.jetbrains.twig;

import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

/**
 * A token type of the Twig language.
 */
public class TwigElementType extends IElementType {
  public TwigElementType(@NotNull String debugName) {
    super(debugName, TwigLanguage.INSTANCE);
  }
}
