package com.jetbrains.php.dql.psi;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.dql.DqlLanguage;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Type of a DQL token; keywords carry their own text as debug name (see DqlLexer.getKeywordMap).
 */
public class DqlTokenType extends IElementType {
  public DqlTokenType(@NotNull @NonNls String debugName) {
    super(debugName, DqlLanguage.INSTANCE);
  }
}
