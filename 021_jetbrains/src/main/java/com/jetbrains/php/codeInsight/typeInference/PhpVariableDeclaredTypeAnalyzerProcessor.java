/*
 * Finds the declared type of one named variable while control-flow instructions are processed: a
 * PHPDoc variable declaration supplies its type directly, and an access to the variable asks the
 * element for its declared type one call-stack level deeper. Both handlers return false once the
 * named variable is handled and true for instructions about other variables.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpVariableDocDeclarationInstruction;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpDynamicTypedElement;

import org.jetbrains.annotations.NotNull;

public class PhpVariableDeclaredTypeAnalyzerProcessor extends PhpTypeAnalyzerProcessor
{
	@NotNull
	private final String myVariableName;

	public PhpVariableDeclaredTypeAnalyzerProcessor(int callstackDepth, @NotNull String variableName)
	{
		super(callstackDepth);
		myVariableName = variableName;
	}

	@Override
	public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction)
	{
		if(myVariableName.equals(instruction.getVariableName()))
		{
			PhpPsiElement anchor = instruction.getAnchor();
			// An access whose anchor is not a Variable is skipped and processing continues.
			if(!(anchor instanceof Variable))
				return true;

			// Depth is capped at 200 so mutually dependent declarations cannot recurse without
			// end; past the cap processing stops with no type set.
			if(anchor instanceof PhpDynamicTypedElement && getStackDepth() < 200)
			{
				setType(((PhpDynamicTypedElement) anchor).getDeclaredType(getStackDepth() + 1));
				return false;
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean processVariableDocDeclarationInstruction(PhpVariableDocDeclarationInstruction instruction)
	{
		if(myVariableName.equals(instruction.getVariableName()))
		{
			setType(instruction.getPhpDocVariable().getType());
			return false;
		}
		return true;
	}
}
