package com.jetbrains.php.blade.psi;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.blade.BladeLanguage;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A token or leaf element type of the Blade language.
 */
public class BladeElementType extends IElementType {
  public BladeElementType(@NotNull @NonNls String debugName) {
    super(debugName, BladeLanguage.INSTANCE);
  }
}
