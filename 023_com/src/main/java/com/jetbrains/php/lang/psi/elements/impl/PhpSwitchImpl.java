/*
 * PSI node for a switch statement whose branches are its direct PhpCase children. accept sends PHP
 * visitors to visitPhpSwitch, and the three getters split those children by class or by element
 * type.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSwitchImpl extends StatementWithArgumentImpl implements PhpSwitch
{
	public PhpSwitchImpl(final ASTNode node)
	{
		super(node);
	}

	public void accept(@NotNull final PsiElementVisitor visitor)
	{
		if(visitor instanceof PhpElementVisitor)
		{
			((PhpElementVisitor) visitor).visitPhpSwitch(this);
		}
		else
		{
			visitor.visitElement(this);
		}
	}

	@NotNull
	public PhpCase[] getAllCases()
	{
		// Matches every direct PhpCase child by class, so the result also holds the default
		// branch, which getDefaultCase casts to PhpCase as well.
		final PhpCase[] pcs = findChildrenByClass(PhpCase.class);
		assert pcs != null;
		return pcs;
	}

	@NotNull
	public PhpCase[] getCases()
	{
		// Filtering by the CASE element type leaves out the CASE_DEFAULT node, so only the
		// ordinary branches are returned.
		final PhpCase[] pcs = findChildrenByType(PhpElementTypes.CASE, PhpCase.class);
		assert pcs != null;
		return pcs;
	}

	@Nullable
	public PhpCase getDefaultCase()
	{
		// Null when the switch has no CASE_DEFAULT child.
		return (PhpCase) findChildByType(PhpElementTypes.CASE_DEFAULT);
	}
}
