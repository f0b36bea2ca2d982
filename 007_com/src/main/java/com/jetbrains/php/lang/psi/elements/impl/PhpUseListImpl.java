/*
 * Represents a PHP use statement's list node. It collects the individual use clauses from a braces
 * group when one is present, or directly from its own children otherwise. It reports whether the
 * list imports traits, which is true when its parent is a class, and whether it carries the const
 * or function keyword. PHP visitors get a dedicated callback, and any other visitor falls back to
 * the base behaviour.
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
	public PhpUseListImpl(ASTNode node) {
		super(node);
	}

	@NotNull
	public PhpUse[] getDeclarations() {
		PsiElement braces = PhpPsiUtil.getChildOfType(this, PhpElementTypes.USE_BRACES);
		// Without a USE_BRACES child the clauses are read straight from this node, so both grouped
		// and flat lists yield their clauses.
		List<PhpUse> children = PhpPsiUtil.getChildren(braces == null ? this : braces, PhpUse.INSTANCEOF);
		// An empty result returns the shared EMPTY_ARRAY rather than a new zero-length array.
		final PhpUse[] uses = !children.isEmpty() ? children.toArray(PhpUse.EMPTY_ARRAY) : PhpUse.EMPTY_ARRAY;
		return uses;
	}

	@Nullable
	public PhpNamespaceReference getNamespaceReference() {
		PsiElement braces = PhpPsiUtil.getChildOfType(this, PhpElementTypes.USE_BRACES);
		// The namespace prefix is searched only inside the braces group, not among the list's
		// direct children.
		return (PhpNamespaceReference) PhpPsiUtil.getChildByCondition(braces, PhpNamespaceReference.INSTANCEOF);
	}

	public boolean isTraitImport() {
		// Uses the stub parent when one is available, so the check can run on stub-based trees.
		return PsiTreeUtil.getStubOrPsiParent(this) instanceof PhpClass;
	}

	public boolean isOfConst() {
		return PhpPsiUtil.getChildOfType(this, PhpTokenTypes.kwCONST) != null;
	}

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
}
