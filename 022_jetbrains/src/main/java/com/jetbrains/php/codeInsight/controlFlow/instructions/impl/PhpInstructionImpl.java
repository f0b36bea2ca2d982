/*
 * Base for all control-flow instructions. It keeps the instruction's number and its predecessor
 * list, and leaves successor storage and replacement to subclasses through appendSuccessors and
 * replaceSuccessor. toString renders the number, predecessors and successors as sorted number
 * lists.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.util.SmartList;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpInstructionImpl implements PhpInstruction
{
	/**
	 * This is the position number reported by num() and printed in every toString.
	 */
	public int myNumber;

	@NotNull
	private List<PhpInstruction> myPredecessors = new SmartList<>();

	@Override
	public abstract void appendSuccessors(@NotNull Collection<PhpInstruction> successors);

	@Override
	@NotNull
	public final Collection<PhpInstruction> getPredecessors()
	{
		return myPredecessors;
	}

	@Override
	public final int num()
	{
		return myNumber;
	}

	/**
	 * a.join(b) adds a to b's predecessors, so the edge runs from this to the argument. Only the
	 * predecessor side is recorded here, and subclasses that store successors extend this.
	 */
	public void join(@NotNull PhpInstructionImpl instruction)
	{
		instruction.getPredecessors().add(this);
	}

	public abstract void replaceSuccessor(@NotNull PhpInstructionImpl oldSuccessor, @Nullable PhpInstructionImpl newSuccessor);

	@Override
	public boolean process(@NotNull PhpInstructionProcessor processor)
	{
		return processor.processInstruction(this);
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();

		// The output looks like (N:3) (P:1,2) (S:4), and an empty list leaves nothing between the
		// colon and the bracket.
		builder.append("(N:").append(num()).append(") ");
		builder.append("(P:").append(getNumbers(getPredecessors())).append(") ");

		Collection<PhpInstruction> successors = new ArrayList<>();
		appendSuccessors(successors);
		builder.append("(S:").append(getNumbers(successors)).append(")");

		return builder.toString();
	}

	/**
	 * This collects num() of each instruction, sorts the numbers ascending and joins them with
	 * commas, so instructions numbered 5 and 2 give 2,5. Sorting keeps the text stable whatever
	 * order the list was built in.
	 */
	private static String getNumbers(@NotNull Collection<PhpInstruction> predecessors)
	{
		StringBuilder builder = new StringBuilder();
		int[] predNums = new int[predecessors.size()];
		int curPred = 0;
		for(@NotNull PhpInstruction predecessor : predecessors)
		{
			predNums[curPred] = predecessor.num();
			curPred++;
		}
		Arrays.sort(predNums);

		for(int j = 0; j < predNums.length; j++)
		{
			if(j != 0)
			{
				builder.append(",");
			}
			builder.append(predNums[j]);
		}
		return builder.toString();
	}
}
