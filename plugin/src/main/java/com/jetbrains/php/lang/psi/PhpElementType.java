package com.jetbrains.php.lang.psi;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpLanguage;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A type of node in the tree of a PHP file.
 */
public class PhpElementType extends IElementType {
  public PhpElementType(@NotNull @NonNls String debugName) {
    super(debugName, PhpLanguage.INSTANCE);
  }
}
