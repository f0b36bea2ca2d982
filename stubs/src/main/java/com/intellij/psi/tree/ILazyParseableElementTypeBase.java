// Stand-in for the IDE platform's ILazyParseableElementTypeBase: a type whose node parses its text on first access.
package com.intellij.psi.tree;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

public interface ILazyParseableElementTypeBase {
  ASTNode parseContents(@NotNull ASTNode chameleon);
}
