/*
 * A PHPDoc link reference that serves as its own PsiReference. Its whole text is the reference
 * range, and resolve passes that text to PhpDocLinkResolver. Renaming replaces only the last
 * identifier token, taking a new one from a freshly built constant reference. It offers no
 * completion variants, it is soft, and binding to another element is unsupported.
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
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocRefImpl extends PhpDocPsiElementImpl implements PhpDocRef {
  @Override
  public PsiElement getElement() {
    return this;
  }

  @Override
  public TextRange getRangeInElement() {
    // The range spans the entire element text, from 0 to its length.
    return new TextRange(0, getTextLength());
  }

  @Nullable
  public PsiElement resolve() {
    String link = getText();
    // The full text is used as the link, and each call resolves it again from scratch.
    PsiElement element = new PhpDocLinkResolver(link, this).resolveLink();

    return element;
  }

  @NotNull
  public String getCanonicalText() {
    return getText();
  }

  public PhpDocRefImpl(ASTNode node) {
    super(node);
  }

  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      // The constant reference exists only to supply a name token of the right kind; if it has
      // none, the tree is left unchanged.
      ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), newElementName);
      ASTNode newNameNode = constantReference.getNameNode();
      if (newNameNode != null) {
        nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
      }
    }
    return this;
  }

  @Nullable
  public ASTNode getNameNode() {
    // Takes the last child if it is an identifier, otherwise the nearest DOC_IDENTIFIER before it,
    // so trailing non-identifier tokens are skipped.
    PsiElement identifier = getLastChild();
    if (!PhpPsiUtil.isOfType(identifier, PhpDocTokenTypes.DOC_IDENTIFIER)) {
      identifier = PhpPsiUtil.findPrevSiblingOfAnyType(identifier, PhpDocTokenTypes.DOC_IDENTIFIER);
    }

    return identifier != null ? identifier.getNode() : null;
  }

  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new UnsupportedOperationException();
  }

  public boolean isReferenceTo(PsiElement element) {
    // Only named PHP elements can match, and they are compared by identity against a fresh
    // resolve.
    return element instanceof PhpNamedElement && element == resolve();
  }

  @NotNull
  public Object[] getVariants() {
    return PsiElement.EMPTY_ARRAY;
  }

  public boolean isSoft() {
    // Soft, so failing to resolve is not reported as an error.
    return true;
  }

  public PsiReference getReference() {
    return this;
  }
}
