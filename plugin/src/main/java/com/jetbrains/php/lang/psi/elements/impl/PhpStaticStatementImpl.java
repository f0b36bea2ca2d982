/*
 * PSI node whose declarations are its direct AssignmentExpression children; accept sends PHP
 * visitors to visitPhpStaticStatement, and any other visitor gets visitElement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpStaticStatementImpl extends StatementImpl implements PhpStaticStatement
{
	public PhpStaticStatementImpl(final ASTNode node)
	{
		super(node);
	}

	public void accept(@NotNull final PsiElementVisitor visitor)
	{
		if(visitor instanceof PhpElementVisitor)
		{
			((PhpElementVisitor) visitor).visitPhpStaticStatement(this);
		}
		else
		{
			visitor.visitElement(this);
		}
	}

	@NotNull
	public List<AssignmentExpression> getDeclarations()
	{
		// Only direct children are searched, and those that are not AssignmentExpression instances
		// are left out of the list.
		final List<AssignmentExpression> children = PhpPsiUtil.getChildren(this, AssignmentExpression.INSTANCEOF);
		assert children != null;
		return children;
	}
}
