/*
 * Marks the place where a goto label is defined, carrying only the label text for its string form.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpGotoLabelDefinitionInstruction;

public class PhpGotoLabelDefinitionInstructionImpl extends PhpLinearInstructionImpl implements PhpGotoLabelDefinitionInstruction
{
	/**
	 * This field is read only by toString.
	 */
	private CharSequence myLabel;

	public PhpGotoLabelDefinitionInstructionImpl(CharSequence label)
	{
		myLabel = label;
	}

	@Override
	public String toString()
	{
		return super.toString() + " GOTO LABEL: " + myLabel;
	}
}
