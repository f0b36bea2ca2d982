/*
 * Token type for the PHPT lexer, always bound to PhpTLanguage; PhpTTypes uses marker text such as
 * --TEST-- as the debug name.
 */
package com.jetbrains.php.phpt.psi;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.phpt.PhpTLanguage;

import org.jetbrains.annotations.NotNull;

public class PhpTTokenType extends IElementType {
  public PhpTTokenType(@NotNull String debugName) {
    super(debugName, PhpTLanguage.INSTANCE);
  }
}
