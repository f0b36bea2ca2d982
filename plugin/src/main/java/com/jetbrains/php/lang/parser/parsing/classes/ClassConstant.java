/*
 * Parses a class constant declaration: attributes and modifiers, const, an optional type, then
 * comma-separated name = expression entries and a semicolon. Each entry becomes a CLASS_CONST node
 * inside one CLASS_CONSTANTS node. Without const, the marker rolls back and EMPTY_INPUT is
 * returned.
 */
package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpFrontBackBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.Attributes;
import com.jetbrains.php.lang.parser.parsing.TypeDeclaration;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

public final class ClassConstant
{
	private static final ParserPart CONSTANT_PARSER_PART = new ParserPart()
	{
		@Override
		public IElementType parse(final PhpPsiBuilder builder)
		{
			// récupération de la position du début de la déclaration de constante
			final PsiBuilder.Marker classConstant = builder.mark();
			// A missing name turns the still-empty entry marker into an error element and returns
			// EMPTY_INPUT without consuming anything.
			if (!parseConstantName(builder, false))
			{
				classConstant.error(PhpParserErrors.expected(PhpTokenTypes.IDENTIFIER));
				return PhpElementTypes.EMPTY_INPUT;
			}
			builder.match(PhpTokenTypes.opASGN);

			IElementType result = Expression.parse(builder);
			if (result == PhpElementTypes.EMPTY_INPUT)
			{
				builder.error(PhpParserErrors.expected(PhpFrontBackBundle.message("initializer")));
			}
			classConstant.done(PhpStubElementTypes.CLASS_CONST);

			return PhpStubElementTypes.CLASS_CONST;
		}
	};

	/**
	 * Accepts an identifier or any keyword token as a name and consumes it; with the flag set, a
	 * keyword is first remapped to an identifier. Returns false and consumes nothing for any other
	 * token.
	 */
	public static boolean parseConstantName(PhpPsiBuilder builder, boolean remapKeywordToIdentifier) {
		if (builder.compareAndEat(PhpTokenTypes.IDENTIFIER)) {
			return true;
		}
		if (builder.compare(PhpTokenTypes.tsKEYWORDS)) {
			if (remapKeywordToIdentifier) {
				builder.remapToIdentifier();
			}
			builder.advanceLexer();
			return true;
		}
		return false;
	}

	public static IElementType parse(final PhpPsiBuilder builder)
	{
		// récupération de la position de début de la déclaration de constante
		final PsiBuilder.Marker classConstants = builder.mark();

		// 1. parsing des modificateurs de la constante
		Attributes.parseAttributesList(builder);
		ClassMemberModifiers.parseConstantModifiers(builder);
		Attributes.parseAttributesList(builder);

		// 2. parsing du mot clef CONST
		if (!builder.compareAndEat(PhpTokenTypes.kwCONST)) {
			classConstants.rollbackTo();

			return PhpElementTypes.EMPTY_INPUT;
		}

		Attributes.parseAttributesList(builder);

		// 3. parsing du type
		PsiBuilder.Marker beforePossibleType = builder.mark();
		IElementType type1 = TypeDeclaration.parseType(builder, PhpElementTypes.CLASS_CONSTANT_TYPE);
		if (type1 != PhpElementTypes.EMPTY_INPUT && builder.compare(PhpTokenTypes.opASGN)) {
			beforePossibleType.rollbackTo();
		} else {
			beforePossibleType.drop();
		}

		// 4. parsing des constantes
		ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, CONSTANT_PARSER_PART.parse(builder), CONSTANT_PARSER_PART, false);
		builder.match(PhpTokenTypes.opSEMICOLON);
		classConstants.done(PhpElementTypes.CLASS_CONSTANTS);

		return PhpStubElementTypes.CLASS_CONST;
	}
}
