/*
 * Represents a ternary expression and locates its operands purely by position among its PSI
 * children. The first child is the condition, its next sibling is the first expression, and the
 * sibling after that is the second expression. When no second expression exists the node is the
 * short form, where the condition doubles as the true branch and the first expression becomes the
 * false branch.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TernaryExpressionImpl extends PhpExpressionImpl implements TernaryExpression {
	public TernaryExpressionImpl(ASTNode node) {
		super(node);
	}

	@Override
	@Nullable
	public PhpPsiElement getCondition() {
		return getFirstPsiChild();
	}

	public boolean isShort() {
		return getSecondExpression() == null;
	}

	@Override
	@Nullable
	public PhpPsiElement getTrueVariant() {
		// For `$a ?: $b` the children are $a and $b, so the true variant is $a and the false
		// variant is $b. For `$a ? $b : $c` they are $b and $c.
		return !isShort() ? getFirstExpression() : getCondition();
	}

	@Override
	@Nullable
	public PhpPsiElement getFalseVariant() {
		return !isShort() ? getSecondExpression() : getFirstExpression();
	}

	@Nullable
	private PhpPsiElement getFirstExpression() {
		PhpPsiElement condition = getCondition();
		// Returns null when the condition is missing, so every accessor built on the chain returns
		// null too.
		return condition != null ? condition.getNextPsiSibling() : null;
	}

	@Nullable
	private PhpPsiElement getSecondExpression() {
		PhpPsiElement firstExpression = getFirstExpression();
		return firstExpression != null ? firstExpression.getNextPsiSibling() : null;
	}

	@Override
	public void accept(@NotNull PsiElementVisitor visitor) {
		if (visitor instanceof PhpElementVisitor) {
			((PhpElementVisitor) visitor).visitPhpTernaryExpression(this);
		} else {
			// Non-PHP visitors get visitElement directly rather than the superclass accept.
			visitor.visitElement(this);
		}
	}
}
