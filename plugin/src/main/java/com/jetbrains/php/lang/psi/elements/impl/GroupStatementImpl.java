/*
 * A group statement whose contents are parsed lazily from a text buffer under the GROUP_STATEMENT
 * type. PHP visitors receive it through visitPhpGroupStatement, and the PHP sibling and child
 * navigation skips leaf nodes such as whitespace.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.extapi.psi.ASTDelegatePsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.LazyParseablePsiElement;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GroupStatementImpl extends LazyParseablePsiElement implements GroupStatement {

  public GroupStatementImpl(CharSequence buffer) {
    super(PhpElementTypes.GROUP_STATEMENT, buffer);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) visitor).visitPhpGroupStatement(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  @Nullable
  public PhpPsiElement getFirstPsiChild() {
    // The search starts at the first child and walks forward over leaves.
    return findNextPhpPsiElement(getFirstChild());
  }

  @Override
  @Nullable
  public PhpPsiElement getNextPsiSibling() {
    return findNextPhpPsiElement(getNextSibling());
  }

  @Override
  @Nullable
  public PhpPsiElement getPrevPsiSibling() {
    return findPrevPhpPsiElement(getPrevSibling());
  }

  @Override
  public PsiElement @NotNull [] getChildren() {
    // Returns only non-leaf children.
    return ASTDelegatePsiElement.getChildrenSkippingLeaves(this);
  }

  @Nullable
  private static PhpPsiElement findNextPhpPsiElement(PsiElement element) {
    while (element != null) {
      if (element.getNode() instanceof CompositeElement) {
        // The first composite node decides the result: if it is not a PhpPsiElement, the search
        // ends with null instead of moving on to later siblings.
        return element instanceof PhpPsiElement ? (PhpPsiElement) element : null;
      }
      element = element.getNextSibling();
    }
    return null;
  }

  @Nullable
  private static PhpPsiElement findPrevPhpPsiElement(PsiElement element) {
    while (element != null) {
      if (element.getNode() instanceof CompositeElement) {
        return element instanceof PhpPsiElement ? (PhpPsiElement) element : null;
      }
      element = element.getPrevSibling();
    }
    return null;
  }
}
