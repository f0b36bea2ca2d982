// Stand-in for the IDE platform's CodeEditUtil: marks tree nodes for reformatting; nothing is reformatted here.
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.lang.ASTNode;

public final class CodeEditUtil {
  private CodeEditUtil() {
  }

  public static void markToReformat(ASTNode node, boolean value) {
  }

  /** Puts the new child in the old one's place under the parent. */
  public static void replaceChild(ASTNode parent, @org.jetbrains.annotations.NotNull ASTNode oldChild, @org.jetbrains.annotations.NotNull ASTNode newChild) {
    parent.replaceChild(oldChild, newChild);
  }
}
