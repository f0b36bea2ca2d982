// Stand-in for the IDE platform's LeafElement: a token of the syntax tree with its text.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LeafElement extends TreeElement {
  private final CharSequence myText;

  protected LeafElement(@NotNull IElementType type, @NotNull CharSequence text) {
    super(type);
    myText = text.toString();
  }

  /** Puts a leaf of the same type with the new text in this leaf's place and returns it. */
  public @NotNull LeafElement replaceWithText(@NotNull String newText) {
    // The replacement is always a plain LeafPsiElement of the same element type, whatever class
    // this leaf was (a whitespace leaf included), whereas the platform builds the new leaf through
    // its leaf factory for that type; with no parent, nothing in the tree changes and the new leaf
    // is only returned.
    LeafElement newLeaf = new LeafPsiElement(getElementType(), newText);
    if (getTreeParent() != null) rawReplaceWithList(newLeaf);
    return newLeaf;
  }

  /** As replaceWithText: the stand-in's tree sends no change events either way. */
  public @NotNull LeafElement rawReplaceWithText(@NotNull String newText) {
    return replaceWithText(newText);
  }

  @Override
  public @NotNull CharSequence getChars() {
    return myText;
  }

  @Override
  public int getTextLength() {
    return myText.length();
  }

  @Override
  public @Nullable ASTNode findLeafElementAt(int offset) {
    return offset >= 0 && offset < myText.length() ? this : null;
  }

  @Override
  public ASTNode getFirstChildNode() {
    return null;
  }

  @Override
  public ASTNode getLastChildNode() {
    return null;
  }

  @Override
  public ASTNode @NotNull [] getChildren(@Nullable TokenSet filter) {
    return EMPTY_ARRAY;
  }

  @Override
  public @Nullable ASTNode findChildByType(@NotNull IElementType type) {
    return null;
  }

  @Override
  public @Nullable ASTNode findChildByType(@NotNull IElementType type, @Nullable ASTNode anchor) {
    return null;
  }

  @Override
  public @Nullable ASTNode findChildByType(@NotNull TokenSet typesSet) {
    return null;
  }

  @Override
  public @Nullable ASTNode findChildByType(@NotNull TokenSet typesSet, @Nullable ASTNode anchor) {
    return null;
  }

  @Override
  public void addChild(@NotNull ASTNode child) {
    throw new IncorrectOperationException("A leaf has no children");
  }

  @Override
  public void addChild(@NotNull ASTNode child, @Nullable ASTNode anchorBefore) {
    throw new IncorrectOperationException("A leaf has no children");
  }

  @Override
  public void addLeaf(@NotNull IElementType leafType, @NotNull CharSequence leafText, @Nullable ASTNode anchorBefore) {
    throw new IncorrectOperationException("A leaf has no children");
  }

  @Override
  public void removeChild(@NotNull ASTNode child) {
    throw new IncorrectOperationException("A leaf has no children");
  }

  @Override
  public void removeRange(@NotNull ASTNode firstNodeToRemove, ASTNode firstNodeToKeep) {
    throw new IncorrectOperationException("A leaf has no children");
  }

  @Override
  public void replaceChild(@NotNull ASTNode oldChild, @NotNull ASTNode newChild) {
    throw new IncorrectOperationException("A leaf has no children");
  }

  @Override
  public void replaceAllChildrenToChildrenOf(@NotNull ASTNode anotherParent) {
    throw new IncorrectOperationException("A leaf has no children");
  }

  @Override
  public void addChildren(@NotNull ASTNode firstChild, ASTNode firstChildToNotAdd, ASTNode anchorBefore) {
    throw new IncorrectOperationException("A leaf has no children");
  }
}
