/*
 * Offers conversion of [...] to array(...) for any short-syntax array, with no language-level
 * check. The same '[' token gives both ends of the opening span, so exactly that character becomes
 * "array(", and the ']' found as a direct child becomes ")".
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;

import org.jetbrains.annotations.NotNull;

public class PhpConvertToTraditionalArraySyntaxIntention extends PhpConvertArraySyntaxBase
{
	public static final String NAME = "Convert Array Syntax To Traditional";
	public static final String TEXT = PhpBundle.message("intention.convert.to.traditional.syntax");
	private static final String CLOSE_ARRAY = ")";
	private static final String OPEN_ARRAY_DECLARATION = "array(";

	@Override
	boolean isAvailable(ArrayCreationExpression arrayCreationExpression)
	{
		return arrayCreationExpression.isShortSyntax();
	}

	@Override
	int getLeftStartOffset(ArrayCreationExpression arrayCreationExpression)
	{
		ASTNode bracketNode = arrayCreationExpression.getNode().findChildByType(PhpTokenTypes.chLBRACKET);
		if (bracketNode != null)
		{
			return bracketNode.getTextRange().getStartOffset();
		}
		return -1;
	}

	@Override
	int getRightStartOffset(ArrayCreationExpression arrayCreationExpression)
	{
		// Together with the start offset this spans just the one-character '[' token, so the base
		// class computes a negative length change and moves the closing offset right.
		ASTNode bracketNode = arrayCreationExpression.getNode().findChildByType(PhpTokenTypes.chLBRACKET);
		if (bracketNode != null)
		{
			return bracketNode.getTextRange().getEndOffset();
		}
		return -1;
	}

	@Override
	int getEndOffset(ArrayCreationExpression arrayCreationExpression)
	{
		ASTNode bracketNode = arrayCreationExpression.getNode().findChildByType(PhpTokenTypes.chRBRACKET);
		if (bracketNode != null)
		{
			// The start of ']' is the one character replaced with ")".
			return bracketNode.getTextRange().getStartOffset();
		}
		return -1;
	}

	@Override
	String openStringToInsert()
	{
		return OPEN_ARRAY_DECLARATION;
	}

	@Override
	String closeStringToInsert()
	{
		return CLOSE_ARRAY;
	}

	@Override
	@NotNull
	public String getText()
	{
		return TEXT;
	}
}
