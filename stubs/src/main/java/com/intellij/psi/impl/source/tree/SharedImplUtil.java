// Stand-in for the IDE platform's SharedImplUtil: the PSI navigation that tree-backed elements share.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public final class SharedImplUtil {
  private SharedImplUtil() {
  }

  public static @Nullable PsiElement getParent(ASTNode node) {
    return psi(node.getTreeParent());
  }

  public static @Nullable PsiElement getFirstChild(ASTNode node) {
    return psi(node.getFirstChildNode());
  }

  public static @Nullable PsiElement getLastChild(ASTNode node) {
    return psi(node.getLastChildNode());
  }

  public static @Nullable PsiElement getNextSibling(ASTNode node) {
    return psi(node.getTreeNext());
  }

  public static @Nullable PsiElement getPrevSibling(ASTNode node) {
    return psi(node.getTreePrev());
  }

  /** The file of the tree the node is in: the PSI of its root when that is a file's root node. */
  public static @Nullable PsiFile getContainingFile(ASTNode node) {
    ASTNode root = node;
    while (root.getTreeParent() != null) root = root.getTreeParent();
    if (root instanceof FileElement) {
      PsiElement psi = root.getPsi();
      return psi instanceof PsiFile ? (PsiFile)psi : null;
    }
    return null;
  }

  private static @Nullable PsiElement psi(@Nullable ASTNode node) {
    return node == null ? null : node.getPsi();
  }
}
