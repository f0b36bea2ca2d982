// Stand-in for the IDE platform's LightPsiParser: a parser that only marks the builder, building no tree itself.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface LightPsiParser {
  void parseLight(IElementType root, PsiBuilder builder);
}
