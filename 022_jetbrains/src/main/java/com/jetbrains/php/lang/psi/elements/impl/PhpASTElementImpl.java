/*
 * Supplies a base PHP element backed directly by an AST node. It provides navigation that steps
 * only between PHP elements and a toString naming the element type. It resolves completion copies
 * back to their originals and deletes itself through whichever deletion path its parent supports.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.extapi.psi.ASTDelegatePsiElement;
import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.CheckUtil;
import com.intellij.psi.impl.source.tree.SharedImplUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpASTElementImpl extends ASTWrapperPsiElement implements PhpPsiElement {

  public PhpASTElementImpl(ASTNode astNode) {
    super(astNode);
  }

  @Override
  public PsiFile getContainingFile() {
    // The file is resolved from the AST node rather than the PSI parent chain.
    return SharedImplUtil.getContainingFile(getNode());
  }

  @Nullable
  public PhpPsiElement getFirstPsiChild() {
    // These helpers skip non-PHP siblings, starting from the raw first child, next sibling or
    // previous sibling.
    return PhpPsiElementImpl.findNextPhpPsiElement(getFirstChild());
  }

  @Nullable
  public PhpPsiElement getNextPsiSibling() {
    return PhpPsiElementImpl.findNextPhpPsiElement(getNextSibling());
  }

  @Nullable
  public PhpPsiElement getPrevPsiSibling() {
    return PhpPsiElementImpl.findPrevPhpPsiElement(getPrevSibling());
  }

  @Override
  public String toString() {
    // Prints the node's element type, which identifies the node in debug trees.
    return getNode().getElementType().toString();
  }

  @NotNull
  public PsiElement getOriginalElement() {
    // During completion this element may live in a file copy. The lookup maps it back to the
    // original and falls back to this element when no original exists.
    final PhpPsiElement original = (PhpPsiElement)CompletionUtil.getOriginalElement(this);
    final PhpPsiElement element = original != null ? original : this;
    return element;
  }

  public void delete() throws IncorrectOperationException {
    // An AST-delegating parent removes the node itself after a writability check. Any other parent
    // deletes a range spanning just this element.
    if (this.getParent() instanceof ASTDelegatePsiElement) {
      CheckUtil.checkWritable(this);
      ((ASTDelegatePsiElement)this.getParent()).deleteChildInternal(this.getNode());
    }
    else {
      this.getParent().deleteChildRange(this, this);
    }
  }

}
