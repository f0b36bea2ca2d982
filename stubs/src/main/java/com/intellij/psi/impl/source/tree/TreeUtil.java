// Stand-in for the IDE platform's TreeUtil: finding nodes among siblings and children.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.Nullable;

public final class TreeUtil {
  private TreeUtil() {
  }

  /** The first node of the type from this one on among its following siblings. */
  public static @Nullable ASTNode findSibling(@Nullable ASTNode start, IElementType type) {
    for (ASTNode node = start; node != null; node = node.getTreeNext()) {
      if (node.getElementType() == type) return node;
    }
    return null;
  }

  /** The last child of the type. */
  public static @Nullable ASTNode findChildBackward(ASTNode parent, IElementType type) {
    for (ASTNode node = parent.getLastChildNode(); node != null; node = node.getTreePrev()) {
      if (node.getElementType() == type) return node;
    }
    return null;
  }
}
