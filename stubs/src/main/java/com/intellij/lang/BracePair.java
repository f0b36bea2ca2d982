// Stand-in for the IDE platform's BracePair: an opening and a closing brace token type, and whether the pair
// delimits a block of structure.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class BracePair {
  private final IElementType myLeftBrace;
  private final IElementType myRightBrace;
  private final boolean myStructural;

  public BracePair(@NotNull IElementType leftBrace, @NotNull IElementType rightBrace, boolean structural) {
    myLeftBrace = leftBrace;
    myRightBrace = rightBrace;
    myStructural = structural;
  }

  public @NotNull IElementType getLeftBraceType() {
    return myLeftBrace;
  }

  public @NotNull IElementType getRightBraceType() {
    return myRightBrace;
  }

  public boolean isStructural() {
    return myStructural;
  }

  @Override
  public String toString() {
    return "BracePair{" + myLeftBrace + ", " + myRightBrace + ", " + myStructural + "}";
  }
}
