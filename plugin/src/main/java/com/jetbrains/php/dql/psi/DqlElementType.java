package com.jetbrains.php.dql.psi;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.dql.DqlLanguage;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Type of a composite DQL node; DqlTypes.Factory makes its PSI.
 */
public class DqlElementType extends IElementType {
  public DqlElementType(@NotNull @NonNls String debugName) {
    super(debugName, DqlLanguage.INSTANCE);
  }
}
