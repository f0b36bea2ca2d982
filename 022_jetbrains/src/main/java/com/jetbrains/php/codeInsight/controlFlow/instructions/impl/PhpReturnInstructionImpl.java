/*
 * Represents a return statement in the control flow, with the returned expression as its optional
 * argument.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpReturnInstructionImpl extends PhpInstructionWithArgument implements PhpReturnInstruction
{
	public PhpReturnInstructionImpl(@Nullable PsiElement argument)
	{
		super(argument);
	}

	@Override
	public boolean process(@NotNull PhpInstructionProcessor processor)
	{
		return processor.processReturnInstruction(this);
	}

	@Override
	public String toString()
	{
		PsiElement argument = getArgument();
		// With an argument the text ends in RETURN followed by the argument's source text, and
		// without one it ends in a bare RETURN.
		return super.toString() + " RETURN" + (argument != null ? " " + argument.getText() : "");
	}
}
