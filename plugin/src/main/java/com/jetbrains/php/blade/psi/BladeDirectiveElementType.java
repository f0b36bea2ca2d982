package com.jetbrains.php.blade.psi;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The token type of one known directive; it keeps the directive's text as written, with its leading "@".
 */
public class BladeDirectiveElementType extends BladeElementType {
  private final String myText;

  public BladeDirectiveElementType(@NotNull @NonNls String text, @NotNull @NonNls String debugName) {
    super(debugName);
    myText = text;
  }

  @NotNull
  public String getText() {
    return myText;
  }
}
