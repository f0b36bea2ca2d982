/*
 * Base for linear instructions that carry one optional PSI element as their argument.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public abstract class PhpInstructionWithArgument extends PhpLinearInstructionImpl
{
	private PsiElement myArgument;

	public PhpInstructionWithArgument(@Nullable PsiElement argument)
	{
		myArgument = argument;
	}

	@Nullable
	public PsiElement getArgument()
	{
		return myArgument;
	}
}
