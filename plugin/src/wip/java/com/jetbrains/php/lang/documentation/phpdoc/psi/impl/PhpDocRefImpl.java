package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.documentation.PhpDocLinkResolver;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A doc link reference that resolves itself; its range covers the whole element text.
 */
public class PhpDocRefImpl extends PhpDocPsiElementImpl implements PhpDocRef {
  public PhpDocRefImpl(final ASTNode node) {
    super(node);
  }

  public PsiElement getElement() {
    return this;
  }

  public TextRange getRangeInElement() {
    return new TextRange(0, getTextLength());
  }

  @Nullable
  public PsiElement resolve() {
    String link = this.getText();
    // Resolution uses the full element text as the link.
    PsiElement element = new PhpDocLinkResolver(link, this).resolveLink();
    return element;
  }

  @NotNull
  public String getCanonicalText() {
    String text = this.getText();
    assert text != null : this;
    return text;
  }

  public PsiElement handleElementRename(final String newElementName) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      // A constant reference is parsed from the new name only to borrow its name token.
      ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), newElementName);
      ASTNode newNameNode = constantReference.getNameNode();
      // If the parsed reference has no name token, the rename leaves the tree unchanged.
      if (newNameNode != null) {
        nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
      }
    }
    return this;
  }

  @Nullable
  public ASTNode getNameNode() {
    // The name is taken to be the last child node, so for a qualified link only the final segment
    // is renamed.
    return getNode().getLastChildNode();
  }

  public PsiElement bindToElement(@NotNull final PsiElement element) throws IncorrectOperationException {
    throw new UnsupportedOperationException();
  }

  public boolean isReferenceTo(PsiElement element) {
    // Only named PHP elements count, and only when they are the same instance this reference
    // resolves to.
    return (element instanceof PhpNamedElement && element == resolve());
  }

  @NotNull
  public Object[] getVariants() {
    return PsiElement.EMPTY_ARRAY;
  }

  /**
   * Soft: an unresolved link is not reported as an error.
   */
  public boolean isSoft() { return true; }

  public PsiReference getReference() {
    return this;
  }
}
