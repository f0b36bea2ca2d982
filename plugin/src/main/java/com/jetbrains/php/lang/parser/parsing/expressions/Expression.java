/*
 * Entry point for expression parsing; both methods delegate straight to LiteralOrExpression.parse
 * and return its element type unchanged.
 */
package com.jetbrains.php.lang.parser.parsing.expressions;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.expressions.logical.LiteralOrExpression;

public class Expression
{
	/**
	 * Parses expression
	 */
	public static IElementType parse(PhpPsiBuilder builder)
	{
		return parseExpressionWithoutVariable(builder);
	}

	/**
	 * Parses expression without variables
	 */
	private static IElementType parseExpressionWithoutVariable(PhpPsiBuilder builder)
	{
		return LiteralOrExpression.parse(builder);
	}


}
