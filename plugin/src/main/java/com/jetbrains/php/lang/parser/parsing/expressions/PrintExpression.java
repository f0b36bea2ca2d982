/*
 * Parses a `print` expression, or else falls back to an assignment and then to a bit-or
 * expression, returning the first element type that is not EMPTY_INPUT.
 */
package com.jetbrains.php.lang.parser.parsing.expressions;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.expressions.bit.BitOrExpression;

public class PrintExpression
{
	/**
	 * Parses print expression
	 */
	public static IElementType parse(PhpPsiBuilder builder)
	{
		PsiBuilder.Marker marker = builder.mark();

		if(builder.compareAndEat(PhpTokenTypes.kwPRINT))
		{
			// The operand is parsed by this same method, so `print print $x` nests two
			// PRINT_EXPRESSION nodes, and assignments or bit-or expressions are accepted as
			// operands.
			IElementType result = parse(builder);

			if(result == PhpElementTypes.EMPTY_INPUT)
			{
				builder.error("Expected: expression");
			}

			marker.done(PhpElementTypes.PRINT_EXPRESSION);

			return PhpElementTypes.PRINT_EXPRESSION;
		}

		// No token was consumed because compareAndEat failed, so dropping the marker leaves the
		// builder where it started.
		marker.drop();

		IElementType result = AssignmentExpression.parseWithoutPriority(builder);

		if(result == PhpElementTypes.EMPTY_INPUT)
		{
			result = BitOrExpression.parse(builder);
		}

		return result;
	}
}
