/*
 * Represents a catch-clause test as a linear control-flow instruction. It holds the caught class
 * reference, the catch variable and the branch outcome, either of the first two possibly null.
 * Processors reach it through their catch-specific callback, and toString renders the test as an
 * instanceof expression.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCatchConditionInstructionImpl extends PhpLinearInstructionImpl implements PhpCatchConditionInstruction
{
	private final ClassReference myExceptionType;
	private final Variable myException;
	private final boolean myResult;

	public PhpCatchConditionInstructionImpl(@Nullable ClassReference exceptionType, @Nullable Variable exception, boolean result)
	{
		myExceptionType = exceptionType;
		myException = exception;
		myResult = result;
	}

	@Override
	public ClassReference getExceptionType()
	{
		return myExceptionType;
	}

	public Variable getException()
	{
		return myException;
	}

	/**
	 * The variable name is printed only when canReadName() allows it, and otherwise the word null.
	 * The type is printed as its fully qualified name, so the result is name instanceof FQN.
	 */
	@NotNull
	protected String getConditionPresentation()
	{
		return ((myException != null && myException.canReadName()) ? myException.getName() : "null")
				+ " instanceof "
				+ (myExceptionType != null ? myExceptionType.getFQN() : "null");
	}

	@Override
	public boolean getResult()
	{
		return myResult;
	}

	/**
	 * This dispatches to the catch-specific callback rather than the generic processInstruction,
	 * so a processor can tell catch tests from other instructions.
	 */
	@Override
	public boolean process(@NotNull PhpInstructionProcessor processor)
	{
		return processor.processCatchConditionInstruction(this);
	}

	@Override
	public String toString()
	{
		return super.toString() + " CATCH CONDITION (" + myResult + ", " + getConditionPresentation() + ")";
	}
}
