package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFinallyEndInstruction;

import org.jetbrains.annotations.NotNull;

public class PhpFinallyEndInstructionImpl extends PhpHostInstructionImpl implements PhpFinallyEndInstruction
{
	/**
	 * This skips the join when the instruction is already a successor, so reaching the end of one
	 * finally block from several paths records each edge once, on both the predecessor and the
	 * successor side.
	 */
	@Override
	public void join(@NotNull PhpInstructionImpl instruction)
	{
		if(!mySuccessors.contains(instruction))
		{
			super.join(instruction);
		}
	}

	public boolean haveSuccessors()
	{
		return !mySuccessors.isEmpty();
	}

	@Override
	public String toString()
	{
		return super.toString() + " END OF FINALLY BLOCK";
	}
}
