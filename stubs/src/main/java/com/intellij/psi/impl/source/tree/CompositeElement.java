// Stand-in for the IDE platform's CompositeElement: an inner node of the syntax tree; its PSI comes from the
// parser definition of its language.
package com.intellij.psi.impl.source.tree;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * An inner node of the syntax tree whose children form a doubly linked list; edits relink that
 * list and call subtreeChanged up the parent chain, and its PSI is created on first request.
 */
public class CompositeElement extends TreeElement {
  private TreeElement myFirstChild;
  private TreeElement myLastChild;
  private volatile PsiElement myWrapper;
  private ParserDefinition myDefinition;

  public CompositeElement(@NotNull IElementType type) {
    super(type);
  }

  /** The parser definition this tree was built with; set on the root by the builder. */
  public @Nullable ParserDefinition getParserDefinition() {
    return myDefinition;
  }

  public void setParserDefinition(@Nullable ParserDefinition definition) {
    myDefinition = definition;
  }

  @Override
  public TreeElement getFirstChildNode() {
    return myFirstChild;
  }

  @Override
  public TreeElement getLastChildNode() {
    return myLastChild;
  }

  @Override
  public @NotNull CharSequence getChars() {
    StringBuilder text = new StringBuilder();
    for (TreeElement child = getFirstChildNode(); child != null; child = child.myNext) text.append(child.getChars());
    return text;
  }

  /**
   * This stub adds up the children's lengths on every call, while the platform's CompositeElement
   * caches the length.
   */
  @Override
  public int getTextLength() {
    int length = 0;
    for (TreeElement child = getFirstChildNode(); child != null; child = child.myNext) length += child.getTextLength();
    return length;
  }

  @Override
  public @Nullable ASTNode findLeafElementAt(int offset) {
    int start = 0;
    for (TreeElement child = getFirstChildNode(); child != null; child = child.myNext) {
      int length = child.getTextLength();
      if (offset < start + length) return child.findLeafElementAt(offset - start);
      start += length;
    }
    return null;
  }

  @Override
  public ASTNode @NotNull [] getChildren(@Nullable TokenSet filter) {
    List<ASTNode> result = new ArrayList<>();
    for (TreeElement child = getFirstChildNode(); child != null; child = child.myNext) {
      if (filter == null || filter.contains(child.getElementType())) result.add(child);
    }
    return result.toArray(ASTNode.EMPTY_ARRAY);
  }

  @Override
  public @Nullable ASTNode findChildByType(@NotNull IElementType type) {
    return findChildByType(type, null);
  }

  @Override
  public @Nullable ASTNode findChildByType(@NotNull IElementType type, @Nullable ASTNode anchor) {
    for (ASTNode child = anchor != null ? anchor : getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() == type) return child;
    }
    return null;
  }

  @Override
  public @Nullable ASTNode findChildByType(@NotNull TokenSet typesSet) {
    return findChildByType(typesSet, null);
  }

  @Override
  public @Nullable ASTNode findChildByType(@NotNull TokenSet typesSet, @Nullable ASTNode anchor) {
    for (ASTNode child = anchor != null ? anchor : getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (typesSet.contains(child.getElementType())) return child;
    }
    return null;
  }

  // ---- changes

  /** Appends a node, and the siblings that follow it, as the last children. */
  public void rawAddChildren(@NotNull TreeElement first) {
    for (TreeElement node = first; node != null; ) {
      TreeElement next = node.myNext;
      node.myNext = null;
      rawInsertBefore(node, null);
      node = next;
    }
  }

  void rawInsertBefore(@NotNull TreeElement node, @Nullable TreeElement anchor) {
    node.myParent = this;
    if (anchor == null) {
      node.myPrev = myLastChild;
      node.myNext = null;
      if (myLastChild != null) myLastChild.myNext = node;
      else myFirstChild = node;
      myLastChild = node;
    }
    else {
      node.myNext = anchor;
      node.myPrev = anchor.myPrev;
      if (anchor.myPrev != null) anchor.myPrev.myNext = node;
      else myFirstChild = node;
      anchor.myPrev = node;
    }
  }

  void rawRemoveChild(@NotNull TreeElement child) {
    if (child.myPrev != null) child.myPrev.myNext = child.myNext;
    else myFirstChild = child.myNext;
    if (child.myNext != null) child.myNext.myPrev = child.myPrev;
    else myLastChild = child.myPrev;
    child.myParent = null;
    child.myNext = child.myPrev = null;
  }

  @Override
  public void addChild(@NotNull ASTNode child) {
    addChild(child, null);
  }

  /**
   * This stub relinks the node directly, with no write-action check and no PSI change events; the
   * platform runs such edits through its change machinery, which notifies PSI listeners.
   */
  @Override
  public void addChild(@NotNull ASTNode child, @Nullable ASTNode anchorBefore) {
    TreeElement node = (TreeElement)child;
    node.rawRemove();
    rawInsertBefore(node, (TreeElement)anchorBefore);
    subtreeChanged();
  }

  @Override
  public void addLeaf(@NotNull IElementType leafType, @NotNull CharSequence leafText, @Nullable ASTNode anchorBefore) {
    TreeElement leaf = leafType == TokenType.WHITE_SPACE ? new PsiWhiteSpaceImpl(leafType, leafText) : new LeafPsiElement(leafType, leafText);
    addChild(leaf, anchorBefore);
  }

  @Override
  public void removeChild(@NotNull ASTNode child) {
    ((TreeElement)child).rawRemove();
    subtreeChanged();
  }

  /** As the IDE's tree does after a change, counts it and tells the PSI of this node and of its ancestors, which drop their caches
   * (scopes, control flow); a changed injected file writes itself through to its host. */
  void subtreeChanged() {
    changed();
    for (CompositeElement node = this; node != null; node = node.myParent) {
      PsiElement psi = node.myWrapper;
      if (psi instanceof com.intellij.extapi.psi.ASTDelegatePsiElement) ((com.intellij.extapi.psi.ASTDelegatePsiElement)psi).subtreeChanged();
      else if (psi instanceof com.intellij.psi.PsiFile file) {
        file.subtreeChanged();
        if (file.getViewProvider() instanceof com.intellij.psi.impl.source.tree.injected.InjectedFileViewProvider) {
          com.intellij.lang.injection.InjectedLanguageManager.getInstance(file.getProject()).treeChanged(file);
        }
      }
    }
  }

  @Override
  public void removeRange(@NotNull ASTNode firstNodeToRemove, ASTNode firstNodeToKeep) {
    for (ASTNode node = firstNodeToRemove; node != null && node != firstNodeToKeep; ) {
      ASTNode next = node.getTreeNext();
      removeChild(node);
      node = next;
    }
  }

  @Override
  public void replaceChild(@NotNull ASTNode oldChild, @NotNull ASTNode newChild) {
    TreeElement anchor = ((TreeElement)oldChild).myNext;
    removeChild(oldChild);
    addChild(newChild, anchor);
    ((TreeElement)oldChild).setReplacement((TreeElement)newChild);
  }

  @Override
  public void replaceAllChildrenToChildrenOf(@NotNull ASTNode anotherParent) {
    removeRange(getFirstChildNode(), null);
    ASTNode first = anotherParent.getFirstChildNode();
    if (first != null) addChildren(first, null, null);
  }

  @Override
  public void addChildren(@NotNull ASTNode firstChild, ASTNode firstChildToNotAdd, ASTNode anchorBefore) {
    for (ASTNode node = firstChild; node != null && node != firstChildToNotAdd; ) {
      ASTNode next = node.getTreeNext();
      addChild(node, anchorBefore);
      node = next;
    }
  }

  @Override
  public @NotNull Object clone() {
    CompositeElement copy = (CompositeElement)super.clone();
    copy.myFirstChild = copy.myLastChild = null;
    copy.myWrapper = null;
    for (TreeElement child = getFirstChildNode(); child != null; child = child.myNext) {
      copy.rawInsertBefore((TreeElement)child.clone(), null);
    }
    return copy;
  }

  /** The child in a given role; roles belong to languages that define them, none here. */
  public @Nullable PsiElement findChildByRoleAsPsiElement(int role) {
    return null;
  }

  // ---- PSI

  @Override
  public PsiElement getPsi() {
    PsiElement psi = myWrapper;
    if (psi == null) {
      psi = createPsiNoLock();
      myWrapper = psi;
    }
    return psi;
  }

  public void setPsi(@NotNull PsiElement psi) {
    myWrapper = psi;
  }

  protected PsiElement createPsiNoLock() {
    ParserDefinition definition = PsiBuilderImpl.findDefinition(this);
    return definition != null ? definition.createElement(this) : new ASTWrapperPsiElement(this);
  }
}
