/*
 * Offers conversion of array(...) to [...] only when the project language level supports short
 * array syntax and the expression is not already short. The opening span runs from the start of
 * the array keyword to the end of '(', so anything between them, such as spaces, is replaced by
 * "[" as well. The closing ')' becomes "]".
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;

import org.jetbrains.annotations.NotNull;

public class PhpConvertToShortArraySyntaxIntention extends PhpConvertArraySyntaxBase
{
	public static final String NAME = "Convert Array Syntax To Short";
	public static final String TEXT = PhpBundle.message("intention.convert.to.short.syntax");
	public static final String OPEN_SQUARE_BRACKET = "[";
	public static final String CLOSE_SQUARE_BRACKET = "]";

	@Override
	boolean isAvailable(ArrayCreationExpression arrayCreationExpression)
	{
		PhpLanguageLevel preferableLanguageLevel = PhpProjectConfigurationFacade.getInstance(arrayCreationExpression.getProject()).getLanguageLevel();
		return preferableLanguageLevel.hasFeature(PhpLanguageFeature.SHORT_ARRAY_SYNTAX) && !arrayCreationExpression.isShortSyntax();
	}

	@Override
	int getLeftStartOffset(ArrayCreationExpression arrayCreationExpression)
	{
		// findChildByType looks only at direct children, so keywords and parentheses of nested
		// arrays are not picked up.
		ASTNode keArrayNode = arrayCreationExpression.getNode().findChildByType(PhpTokenTypes.kwARRAY);
		if (keArrayNode != null)
		{
			return keArrayNode.getTextRange().getStartOffset();
		}
		return -1;
	}

	@Override
	int getRightStartOffset(ArrayCreationExpression arrayCreationExpression)
	{
		ASTNode parenNode = arrayCreationExpression.getNode().findChildByType(PhpTokenTypes.chLPAREN);
		if (parenNode != null)
		{
			// For "array (1)" the keyword starts at 0 and '(' ends at 7, so the range [0,7)
			// including the space becomes "[".
			return parenNode.getTextRange().getEndOffset();
		}
		return -1;
	}

	@Override
	int getEndOffset(ArrayCreationExpression arrayCreationExpression)
	{
		ASTNode rParenNode = arrayCreationExpression.getNode().findChildByType(PhpTokenTypes.chRPAREN);
		if (rParenNode != null)
		{
			// The start of ')' is the one character the base class replaces with the closing
			// string.
			return rParenNode.getTextRange().getStartOffset();
		}
		return -1;
	}

	@Override
	String openStringToInsert()
	{
		return OPEN_SQUARE_BRACKET;
	}

	@Override
	String closeStringToInsert()
	{
		return CLOSE_SQUARE_BRACKET;
	}

	@Override
	@NotNull
	public String getText()
	{
		return TEXT;
	}
}
