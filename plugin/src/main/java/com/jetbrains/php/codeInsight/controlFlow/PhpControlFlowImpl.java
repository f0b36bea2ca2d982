/*
 * Holds the finished instruction array of a control-flow graph. It expects the entry point first
 * and the exit point last, and exposes both by position.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpEntryPointInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpExitPointInstructionImpl;

import org.jetbrains.annotations.NotNull;

public class PhpControlFlowImpl implements PhpControlFlow
{
	final PhpInstruction[] myInstructions;
	/**
	 * This shared two-element flow, entry then exit, is used in place of oversized arrays. The
	 * same instances are therefore shared by every flow built from one.
	 */
	public static final PhpInstruction[] EMPTY = new PhpInstruction[]{

			new PhpEntryPointInstructionImpl(),
			new PhpExitPointInstructionImpl()
	};

	public PhpControlFlowImpl(@NotNull PhpInstruction[] instructions)
	{
		// An array of 10000 or more instructions is dropped for EMPTY. For such input,
		// getInstructions returns two elements, not the array that was passed in.
		myInstructions = instructions.length < 10000 ? instructions : EMPTY;
	}

	@Override
	@NotNull
	public PhpInstruction[] getInstructions()
	{
		return myInstructions;
	}

	@Override
	@NotNull
	public PhpEntryPointInstruction getEntryPoint()
	{
		// The cast assumes that index 0 holds the entry point, and it fails with
		// ClassCastException if the array was built otherwise.
		return (PhpEntryPointInstruction) myInstructions[0];
	}

	@Override
	@NotNull
	public PhpExitPointInstruction getExitPoint()
	{
		return (PhpExitPointInstruction) myInstructions[myInstructions.length - 1];
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();

		for(@NotNull PhpInstruction instruction : myInstructions)
		{
			builder.append(instruction);
			builder.append("\n");
		}

		return builder.toString();
	}
}
