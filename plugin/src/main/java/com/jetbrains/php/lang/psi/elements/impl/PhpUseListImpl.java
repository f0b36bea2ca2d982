/*
 * Implements the PSI node for a whole `use` statement, which owns one or more PhpUse clauses.
 * Clauses sit either directly under the list or inside a USE_BRACES element for the grouped form.
 * Its const, function and trait-import flags come from its own keyword tokens and from its parent.
 * PhpUseImpl's static helpers fall back on these flags when a clause has no keyword of its own.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUseListImpl extends PhpPsiElementImpl implements PhpUseList {
    public PhpUseListImpl(ASTNode astNode) {
        super(astNode);
    }

    public PhpUseListImpl(com.intellij.psi.stubs.StubElement stub, @NotNull com.intellij.psi.stubs.IStubElementType nodeType) {
        super(stub, nodeType);
    }

    @NotNull
    @Override
    public PhpUse[] getDeclarations() {
        // In a grouped use the clauses are children of the braces element, so the search starts
        // there; otherwise it starts at the list itself.
        final PsiElement useBraces = PhpPsiUtil.getChildOfType(this, PhpElementTypes.USE_BRACES);
        final List<PhpUse> uses = PhpPsiUtil.getChildren(useBraces != null ? useBraces : this, PhpUse.INSTANCEOF);
        //noinspection ConstantConditions
        return !uses.isEmpty() ? uses.toArray(PhpUse.EMPTY_ARRAY) : PhpUse.EMPTY_ARRAY;
    }

    @Override
    public @Nullable PhpNamespaceReference getNamespaceReference() {
        final PsiElement useBraces = PhpPsiUtil.getChildOfType(this, PhpElementTypes.USE_BRACES);
        // The namespace reference is looked for among the children of the braces element.
        return (PhpNamespaceReference) PhpPsiUtil.getChildByCondition(useBraces, PhpNamespaceReference.INSTANCEOF);
    }

    @Override
    public boolean isTraitImport() {
        // Checks the stub-or-PSI parent, so this works without loading the AST: a `use T;`
        // directly inside a class body counts as a trait import.
        return PsiTreeUtil.getStubOrPsiParent(this) instanceof PhpClass;
    }

    @Override
    public boolean isOfConst() {
        return PhpPsiUtil.getChildOfType(this, PhpTokenTypes.kwCONST) != null;
    }

    @Override
    public boolean isOfFunction() {
        return PhpPsiUtil.getChildOfType(this, PhpTokenTypes.kwFUNCTION) != null;
    }

    @Override
    public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
        if (psiElementVisitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) psiElementVisitor).visitPhpUseList(this);
        } else {
            super.accept(psiElementVisitor);
        }
    }

  /** The comma after the last member of a group use ("use A\{B, C,};"), or null when there is none. */
  @Nullable
  public static PsiElement getTrailingComma(@NotNull PhpUseList useList) {
    // Walks leaves backwards from the deepest last leaf while still inside the list. The first
    // closing brace met decides the result: for `use A\{B, C,};` the visible leaf before it is the
    // comma. A list with no closing brace gives null.
    for (PsiElement leaf = PsiTreeUtil.getDeepestLast(useList);
         leaf != null && PsiTreeUtil.isAncestor(useList, leaf, false);
         leaf = PsiTreeUtil.prevLeaf(leaf)) {
      if (PhpPsiUtil.isOfType(leaf, PhpTokenTypes.chRBRACE)) {
        PsiElement prev = PsiTreeUtil.prevVisibleLeaf(leaf);
        return PhpPsiUtil.isOfType(prev, PhpTokenTypes.opCOMMA) ? prev : null;
      }
    }
    return null;
  }
}
