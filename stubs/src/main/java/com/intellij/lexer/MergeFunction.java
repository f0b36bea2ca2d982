// Stand-in for the IDE platform's MergeFunction: decides the type of a merged run of tokens, advancing the lexer past the run.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;

@FunctionalInterface
public interface MergeFunction {
  IElementType merge(IElementType type, Lexer originalLexer);
}
