// Stand-in for the IDE platform's ASTDelegatePsiElement: a PSI element that answers from its syntax tree node.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.NodeBackedPsi;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers every child query from the syntax tree node that getNode gives. Type lookups and
 * getChildren walk the node's children through getFirstChildNode and getTreeNext, class lookups
 * walk the PSI siblings from getFirstChild, and each not-null variant throws IllegalStateException
 * where its lookup finds nothing.
 */
public abstract class ASTDelegatePsiElement extends UserDataHolderBase implements NodeBackedPsi {
  /** The element's name: none unless a subclass names it. */
  public String getName() {
    return null;
  }

  /** The PSI of the child nodes that are not tokens. */
  @Override
  public PsiElement @NotNull [] getChildren() {
    List<PsiElement> result = new ArrayList<>();
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child instanceof CompositeElement) result.add(child.getPsi());
    }
    return result.toArray(PsiElement.EMPTY_ARRAY);
  }

  /** The PSI of the element's child nodes that are not tokens. */
  public static PsiElement @NotNull [] getChildrenSkippingLeaves(@NotNull PsiElement element) {
    List<PsiElement> result = new ArrayList<>();
    for (ASTNode child = element.getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child instanceof CompositeElement) result.add(child.getPsi());
    }
    return result.toArray(PsiElement.EMPTY_ARRAY);
  }

  protected @Nullable PsiElement findChildByType(@NotNull IElementType type) {
    ASTNode node = getNode().findChildByType(type);
    return node == null ? null : node.getPsi();
  }

  protected @Nullable PsiElement findChildByType(@NotNull TokenSet types) {
    ASTNode node = getNode().findChildByType(types);
    return node == null ? null : node.getPsi();
  }

  protected @NotNull PsiElement findNotNullChildByType(@NotNull IElementType type) {
    PsiElement child = findChildByType(type);
    if (child == null) throw new IllegalStateException("No child of type " + type + " in " + this);
    return child;
  }

  protected @NotNull PsiElement findNotNullChildByType(@NotNull TokenSet types) {
    PsiElement child = findChildByType(types);
    if (child == null) throw new IllegalStateException("No child of the given types in " + this);
    return child;
  }

  @SuppressWarnings("unchecked")
  protected <T extends PsiElement> @NotNull List<T> findChildrenByType(@NotNull IElementType type) {
    List<T> result = new ArrayList<>();
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() == type) result.add((T)child.getPsi());
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  protected <T extends PsiElement> @NotNull List<T> findChildrenByType(@NotNull TokenSet types) {
    List<T> result = new ArrayList<>();
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (types.contains(child.getElementType())) result.add((T)child.getPsi());
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  protected <T extends PsiElement> T @NotNull [] findChildrenByType(@NotNull IElementType type, @NotNull Class<T> aClass) {
    List<T> list = findChildrenByType(type);
    return list.toArray((T[])Array.newInstance(aClass, list.size()));
  }

  protected <T> @Nullable T findChildByClass(@NotNull Class<T> aClass) {
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) return aClass.cast(child);
    }
    return null;
  }

  protected <T> @NotNull T findNotNullChildByClass(@NotNull Class<T> aClass) {
    T child = findChildByClass(aClass);
    if (child == null) throw new IllegalStateException("No child of " + aClass + " in " + this);
    return child;
  }

  @SuppressWarnings("unchecked")
  protected <T> T @NotNull [] findChildrenByClass(@NotNull Class<T> aClass) {
    List<T> result = new ArrayList<>();
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) result.add(aClass.cast(child));
    }
    return result.toArray((T[])Array.newInstance(aClass, result.size()));
  }

  public void deleteChildInternal(@NotNull ASTNode child) {
    getNode().removeChild(child);
  }

  /** Called after the subtree under this element changed; the stand-in keeps no caches to drop. */
  public void subtreeChanged() {
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + getNode().getElementType() + ")";
  }
}
