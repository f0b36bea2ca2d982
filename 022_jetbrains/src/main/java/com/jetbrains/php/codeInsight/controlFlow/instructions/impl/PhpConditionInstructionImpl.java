/*
 * Represents a branch on a condition element as a linear control-flow instruction, marked with the
 * outcome this path assumes. It is passed to processors through processConditionInstruction.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpConditionInstructionImpl extends PhpLinearInstructionImpl implements PhpConditionInstruction
{
	@Nullable
	private final PsiElement myCondition;
	private final boolean myResult;

	public PhpConditionInstructionImpl(@Nullable PsiElement condition, boolean result)
	{
		myCondition = condition;
		myResult = result;
	}

	@Override
	@Nullable
	public PsiElement getCondition()
	{
		return myCondition;
	}

	@Override
	public boolean getResult()
	{
		return myResult;
	}

	@Override
	public boolean process(@NotNull PhpInstructionProcessor processor)
	{
		return processor.processConditionInstruction(this);
	}

	/**
	 * The condition part of the text comes from getConditionPresentation, so a subclass that
	 * overrides that method changes this output too.
	 */
	@Override
	public String toString()
	{
		return super.toString() + " CONDITION (" + myResult + ", " + getConditionPresentation() + ")";
	}

	/**
	 * This returns the raw source text of the condition, or null when there is none.
	 */
	@NotNull
	protected String getConditionPresentation()
	{
		return myCondition != null ? myCondition.getText() : "null";
	}
}
