/*
 * PSI node whose argument handling comes from StatementWithArgumentImpl; accept sends PHP visitors
 * to visitPhpReturn, and any other visitor gets the generic visitElement call.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpReturnImpl extends StatementWithArgumentImpl implements PhpReturn
{
	public PhpReturnImpl(final ASTNode node)
	{
		super(node);
	}

	public void accept(@NotNull final PsiElementVisitor visitor)
	{
		if(visitor instanceof PhpElementVisitor)
		{
			((PhpElementVisitor) visitor).visitPhpReturn(this);
		}
		else
		{
			visitor.visitElement(this);
		}
	}
}
