/*
 * Type for composite PHPT tree nodes, always bound to PhpTLanguage; PhpTTypes declares the node
 * kinds with it.
 */
package com.jetbrains.php.phpt.psi;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.phpt.PhpTLanguage;

import org.jetbrains.annotations.NotNull;

public class PhpTElementType extends IElementType {
  public PhpTElementType(@NotNull String debugName) {
    super(debugName, PhpTLanguage.INSTANCE);
  }
}
