// Stand-in for the IDE platform's TreeElement: a node of the syntax tree, linked to its parent and siblings.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TreeElement extends UserDataHolderBase implements ASTNode, Cloneable {
  private IElementType myType;
  CompositeElement myParent;
  TreeElement myNext;
  TreeElement myPrev;

  protected TreeElement(@NotNull IElementType type) {
    myType = type;
  }

  @Override
  public @NotNull IElementType getElementType() {
    return myType;
  }

  @Override
  public CompositeElement getTreeParent() {
    return myParent;
  }

  @Override
  public TreeElement getTreeNext() {
    return myNext;
  }

  @Override
  public TreeElement getTreePrev() {
    return myPrev;
  }

  @Override
  public int getStartOffset() {
    int offset = 0;
    for (TreeElement node = this; node.myParent != null; node = node.myParent) {
      for (TreeElement sibling = node.myPrev; sibling != null; sibling = sibling.myPrev) {
        offset += sibling.getTextLength();
      }
    }
    return offset;
  }

  public int getStartOffsetInParent() {
    int offset = 0;
    for (TreeElement sibling = myPrev; sibling != null; sibling = sibling.myPrev) offset += sibling.getTextLength();
    return offset;
  }

  @Override
  public TextRange getTextRange() {
    int start = getStartOffset();
    return new TextRange(start, start + getTextLength());
  }

  @Override
  public @NotNull String getText() {
    return getChars().toString();
  }

  @Override
  public boolean textContains(char c) {
    CharSequence chars = getChars();
    for (int i = 0; i < chars.length(); i++) {
      if (chars.charAt(i) == c) return true;
    }
    return false;
  }

  @Override
  public <T extends PsiElement> T getPsi(@NotNull Class<T> clazz) {
    PsiElement psi = getPsi();
    if (!clazz.isInstance(psi)) throw new AssertionError("Unexpected PSI class: " + psi + ", expected " + clazz);
    return clazz.cast(psi);
  }

  @Override
  public @NotNull Object clone() {
    TreeElement copy = (TreeElement)super.clone();
    copy.myParent = null;
    copy.myNext = null;
    copy.myPrev = null;
    return copy;
  }

  /** The file that a copy was made from or a removed node was in: as the IDE's holder of such a node keeps its context, so it
   * still knows its project. */
  private com.intellij.psi.PsiFile myCopiedFrom;

  @Override
  public ASTNode copyElement() {
    TreeElement copy = (TreeElement)clone();
    com.intellij.psi.PsiFile file = SharedImplUtil.getContainingFile(this);
    copy.myCopiedFrom = file != null ? file : getCopiedFrom();
    return copy;
  }

  /** The node that replaced this one in its tree, if one did. */
  private TreeElement myReplacement;

  public @Nullable TreeElement getReplacement() {
    return myReplacement;
  }

  /** What replaced this node (and what replaced that), or this node. */
  public @NotNull TreeElement getLatest() {
    return myReplacement == null ? this : myReplacement.getLatest();
  }

  void setReplacement(@NotNull TreeElement replacement) {
    myReplacement = replacement;
  }

  /** For the root of a copy or of a removed node, the file it was copied from or removed from. */
  public @Nullable com.intellij.psi.PsiFile getCopiedFrom() {
    TreeElement root = this;
    while (root.myParent != null) root = root.myParent;
    return root.myCopiedFrom;
  }

  /** Takes the node out of its tree; as the IDE's holder of a removed element keeps its context, it still knows the file it was in. */
  public void rawRemove() {
    if (myParent == null) return;
    com.intellij.psi.PsiFile file = SharedImplUtil.getContainingFile(this);
    myParent.rawRemoveChild(this);
    if (file != null) myCopiedFrom = file;
  }

  /** How many edits the trees have had (their building is none), as the IDE counts the changes of the PSI. */
  private static final java.util.concurrent.atomic.AtomicLong ourChanges = new java.util.concurrent.atomic.AtomicLong();

  public static long getChangeCount() {
    return ourChanges.get();
  }

  static void changed() {
    ourChanges.incrementAndGet();
  }

  public void rawReplaceWithList(TreeElement first) {
    changed();
    CompositeElement parent = myParent;
    TreeElement next = myNext;
    rawRemove();
    for (TreeElement node = first; node != null; ) {
      TreeElement following = node.myNext;
      node.myNext = node.myPrev = null;
      node.myParent = null;
      parent.rawInsertBefore(node, next);
      node = following;
    }
  }

  public void setElementType(@NotNull IElementType type) {
    myType = type;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + myType + ")";
  }

  @Override
  public @Nullable ASTNode findLeafElementAt(int offset) {
    return null;
  }
}
