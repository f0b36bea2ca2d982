// Stand-in for the IDE platform's CodeEditUtil: marks tree nodes for reformatting; nothing is reformatted here.
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.lang.ASTNode;

public final class CodeEditUtil {
  private CodeEditUtil() {
  }

  public static void markToReformat(ASTNode node, boolean value) {
  }
}
