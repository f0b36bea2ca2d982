/*
 * Represents a lazily parsed group of statements that is built from raw text with the
 * GROUP_STATEMENT type and whose children are parsed on demand by the LazyParseablePsiElement
 * base. Its navigation helpers treat only composite AST nodes as candidates, so leaf tokens are
 * skipped when moving to the first child, the next sibling or the previous sibling. getChildren
 * applies the same composite-only filter.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.LazyParseablePsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GroupStatementImpl extends LazyParseablePsiElement implements GroupStatement {

  public GroupStatementImpl(CharSequence text) {
    super(PhpElementTypes.GROUP_STATEMENT, text);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // PHP visitors get the dedicated group callback, and any other visitor falls back to the
    // generic visitElement.
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpGroupStatement(this);
    } else {
      visitor.visitElement(this);
    }
  }

  @Override
  @Nullable
  public PhpPsiElement getFirstPsiChild() {
    return GroupStatementImpl.findNextPhpPsiElement(getFirstChild());
  }

  @Override
  @Nullable
  public PhpPsiElement getNextPsiSibling() {
    return GroupStatementImpl.findNextPhpPsiElement(getNextSibling());
  }

  @Nullable
  @Override
  public PhpPsiElement getPrevPsiSibling() {
    return GroupStatementImpl.findPrevPhpPsiElement(getPrevSibling());
  }

  @Override
  public PsiElement @NotNull [] getChildren() {
    return GroupStatementImpl.getChildren(this);
  }

  @Nullable
  private static PhpPsiElement findNextPhpPsiElement(PsiElement element) {
    while (element != null) {
      // The walk stops at the first composite node. If that node is not a PhpPsiElement, null is
      // returned rather than searching further, so such a node hides any PHP element beyond it.
      if (element.getNode() instanceof CompositeElement) {
        return element instanceof PhpPsiElement ? (PhpPsiElement)element : null;
      }
      element = element.getNextSibling();
    }
    return null;
  }

  @Nullable
  private static PhpPsiElement findPrevPhpPsiElement(PsiElement element) {
    while (element != null) {
      // This mirrors the forward walk: the first composite node met going backwards decides the
      // result.
      if (element.getNode() instanceof CompositeElement) {
        return element instanceof PhpPsiElement ? (PhpPsiElement)element : null;
      }
      element = element.getPrevSibling();
    }
    return null;
  }

  private static PsiElement @NotNull [] getChildren(@NotNull PsiElement element) {
    PsiElement child = element.getFirstChild();
    // A group with no children returns the shared empty array without allocating a list.
    if (child == null) {
      PsiElement[] psiElementArray = PsiElement.EMPTY_ARRAY;
      return psiElementArray;
    }
    List<PsiElement> result = new ArrayList<>();
    while (child != null) {
      // Leaf nodes such as whitespace and single tokens are dropped, leaving only composite
      // children.
      if (child.getNode() instanceof CompositeElement) {
        result.add(child);
      }
      child = child.getNextSibling();
    }
    PsiElement[] psiElementArray = PsiUtilCore.toPsiElementArray(result);
    return psiElementArray;
  }
}
