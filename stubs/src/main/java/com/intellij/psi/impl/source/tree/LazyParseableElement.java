// Stand-in for the IDE platform's LazyParseableElement: a node that holds its text and parses it into children
// the first time they are asked for.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.ILazyParseableElementTypeBase;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LazyParseableElement extends CompositeElement {
  private CharSequence myText;

  public LazyParseableElement(@NotNull IElementType type, @Nullable CharSequence text) {
    super(type);
    myText = text == null ? null : text.toString();
  }

  /** Marks the node as holding its children already, so nothing is parsed again. */
  public void setParsed() {
    myText = null;
  }

  public boolean isParsed() {
    return myText == null;
  }

  private void ensureParsed() {
    CharSequence text = myText;
    if (text == null) return;
    if (!(getElementType() instanceof ILazyParseableElementTypeBase)) {
      myText = null;
      return;
    }
    ASTNode parsed = ((ILazyParseableElementTypeBase)getElementType()).parseContents(this);
    myText = null;
    if (parsed != null) rawAddChildren((TreeElement)parsed);
  }

  @Override
  public @NotNull CharSequence getChars() {
    CharSequence text = myText;
    return text != null ? text : super.getChars();
  }

  @Override
  public int getTextLength() {
    CharSequence text = myText;
    return text != null ? text.length() : super.getTextLength();
  }

  @Override
  public TreeElement getFirstChildNode() {
    ensureParsed();
    return super.getFirstChildNode();
  }

  @Override
  public TreeElement getLastChildNode() {
    ensureParsed();
    return super.getLastChildNode();
  }

  @Override
  public @NotNull Object clone() {
    ensureParsed();
    return super.clone();
  }
}
