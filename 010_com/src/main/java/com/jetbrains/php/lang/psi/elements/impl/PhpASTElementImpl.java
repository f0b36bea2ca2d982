/*
 * Base PSI element for PHP syntax tree nodes: it wraps an AST node, routes visitors to
 * PHP-specific callbacks, and offers child and sibling navigation that moves to the nearest PHP
 * PSI element through BasicPhpPsiUtil. Subclasses override the protected accept(PhpElementVisitor)
 * to call their own visit method, and accept(PsiElementVisitor) decides which path runs. Deletion
 * goes through the parent, with a direct AST removal when the parent is an ASTDelegatePsiElement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.extapi.psi.ASTDelegatePsiElement;
import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.CheckUtil;
import com.intellij.psi.impl.source.tree.SharedImplUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpASTElementImpl extends ASTWrapperPsiElement implements PhpPsiElement {
  protected PhpASTElementImpl(ASTNode node) {
    super(node);
  }

  /**
   * A PhpElementVisitor gets the typed callback chosen by the subclass override; any other visitor
   * falls back to the generic wrapper behaviour.
   */
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor)
      accept((PhpElementVisitor) visitor);
    else
      super.accept(visitor);
  }

  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpElement(this);
  }

  @Override
  public PsiFile getContainingFile() {
    return SharedImplUtil.getContainingFile(getNode());
  }

  @Nullable
  public PhpPsiElement getFirstPsiChild() {
    return BasicPhpPsiUtil.findNextPhpPsiElement(this.getFirstChild());
  }

  @Nullable
  public PhpPsiElement getNextPsiSibling() {
    return BasicPhpPsiUtil.findNextPhpPsiElement(getNextSibling());
  }

  @Nullable
  public PhpPsiElement getPrevPsiSibling() {
    return BasicPhpPsiUtil.findPrevPhpPsiElement(getPrevSibling());
  }

  /**
   * Prints the element type, so debug output and PSI dumps show the node kind.
   */
  public String toString() {
    return this.getNode().getElementType().toString();
  }

  /**
   * During completion this element may sit in a copied file; CompletionUtil maps it back to the
   * element in the real file, and when it finds no mapping the element itself is returned.
   */
  @NotNull
  public PsiElement getOriginalElement() {
    PhpPsiElement original = (PhpPsiElement)CompletionUtil.getOriginalElement(this);
    return original != null ? original : this;
  }

  /**
   * The writability check is made here only on the ASTDelegatePsiElement path, which removes the
   * node directly; otherwise the parent deletes a range that starts and ends at this element.
   */
  public void delete() throws IncorrectOperationException {
    if (getParent() instanceof ASTDelegatePsiElement) {
      CheckUtil.checkWritable(this);
      ((ASTDelegatePsiElement) getParent()).deleteChildInternal(getNode());
    }
    else {
      getParent().deleteChildRange(this, this);
    }
  }
}
