/*
 * Recognises a class constant access such as `Foo::BAR` or `static::class` speculatively: it
 * parses a class reference and keeps the CLASS_CONSTANT_REFERENCE node only if `::` follows.
 */
package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

public class StaticClassConstant
{
	/**
	 * Parses static class constant
	 */
	public static IElementType parse(PhpPsiBuilder builder)
	{
		if(
				builder.compare(PhpTokenTypes.IDENTIFIER) ||
						builder.compare(PhpTokenTypes.kwSTATIC) ||
						builder.compare(PhpTokenTypes.NAMESPACE_RESOLUTION) ||
						builder.compare(PhpTokenTypes.kwNAMESPACE)
				)
		{
			PsiBuilder.Marker classConstantReference = builder.mark();

			ClassReference.parse(builder);

			if(builder.compareAndEat(PhpTokenTypes.SCOPE_RESOLUTION))
			{
				// After `::`, either a plain identifier or the `class` keyword is accepted.
				builder.match(TokenSet.create(PhpTokenTypes.IDENTIFIER, PhpTokenTypes.kwCLASS));
				classConstantReference.done(PhpElementTypes.CLASS_CONSTANT_REFERENCE);
				return PhpElementTypes.CLASS_CONSTANT_REFERENCE;
			}

			// rollbackTo restores the tokens that ClassReference.parse consumed, so a bare `Foo`
			// is left for other parsers and EMPTY_INPUT is returned.
			classConstantReference.rollbackTo();
		}

		return PhpElementTypes.EMPTY_INPUT;
	}
}
