/*
 * Makes a PhpDoc link element act as its own soft reference over its whole text. Resolution passes
 * the full text to PhpDocLinkResolver on each call. Renaming leaves the text as it is, binding is
 * unsupported, and no completion variants are offered.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.documentation.PhpDocLinkResolver;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements {@link PhpDocRef} ({@link PsiElement})
 */
public class PhpDocRefImpl extends PhpDocPsiElementImpl implements PhpDocRef {
  public PhpDocRefImpl(ASTNode node) {
    super(node);
  }

  @Override
  public PsiElement getElement() {
    return this;
  }

  @Override
  public TextRange getRangeInElement() {
    // The range spans from 0 to the full text length, so the whole link is the reference, not just
    // its identifier.
    return new TextRange(0, getTextLength());
  }

  @Nullable
  @Override
  public PsiElement resolve() {
    String link = getText();
    // A new resolver is built on each call and nothing is cached, so repeated calls resolve again.
    PsiElement element = new PhpDocLinkResolver(link, this).resolveLink();
    return element;
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    return getText();
  }

  @Override
  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    // The element is returned unchanged, so renaming the target does not rewrite the link text.
    return this;
  }

  @Nullable
  public ASTNode getNameNode() {
    // Only a DOC_IDENTIFIER child of this node is looked up; a link without one has no name node.
    return getNode().findChildByType(PhpDocTokenTypes.DOC_IDENTIFIER);
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    // Only named PHP elements count, and they are compared by identity with a fresh resolve
    // result.
    return element instanceof PhpNamedElement && element == resolve();
  }

  @NotNull
  @Override
  public Object[] getVariants() {
    return PsiElement.EMPTY_ARRAY;
  }

  @Override
  public boolean isSoft() {
    // Being soft, an unresolved link is not reported as an error reference.
    return true;
  }

  @Override
  public PsiReference getReference() {
    return this;
  }
}
