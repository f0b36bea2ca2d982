package com.jetbrains.php.blade.parser;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.blade.BladeLanguage;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A composite (non-leaf) element type of the Blade tree.
 */
public class BladeCompositeElementType extends IElementType {
  public BladeCompositeElementType(@NotNull @NonNls String debugName) {
    super(debugName, BladeLanguage.INSTANCE);
  }
}
