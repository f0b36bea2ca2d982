/*
 * Parses one class method declaration: attributes, modifiers, the function keyword, an optional
 * by-reference marker, a name, parameters, a return type and a semicolon or braced body. If the
 * input does not reach the function keyword, the marker is rolled back and EMPTY_INPUT is returned
 * so the caller can try other member kinds. Otherwise a CLASS_METHOD node is always completed,
 * with errors standing in for missing tokens.
 */
package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.Attributes;
import com.jetbrains.php.lang.parser.parsing.StatementList;
import com.jetbrains.php.lang.parser.parsing.functions.Function;
import com.jetbrains.php.lang.parser.parsing.functions.IsReference;
import com.jetbrains.php.lang.parser.parsing.functions.ParameterList;

public final class ClassMethod
{
	public static IElementType parse(final PhpPsiBuilder builder)
	{
		// récupération de la position de décalartion de la méthode
		final PsiBuilder.Marker method = builder.mark();

		Attributes.parseAttributesList(builder);

		// parsing des modificateurs
		if (builder.compare(PhpTokenTypes.tsMODIFIERS) || builder.compare(PhpTokenTypes.kwFUNCTION)) {
			ClassMemberModifiers.parseMethodModifiers(builder);
		} else {
			method.rollbackTo();

			return PhpElementTypes.EMPTY_INPUT;
		}

		Attributes.parseAttributesList(builder);
		// Attributes may sit between the modifiers and the keyword. A modifier list not followed
		// by function belongs to another kind of member, so the attributes and modifiers already
		// read are undone.
		if (!builder.compare(PhpTokenTypes.kwFUNCTION)) {
			method.rollbackTo();
			return PhpElementTypes.EMPTY_INPUT;
		}

		builder.match(PhpTokenTypes.kwFUNCTION);

		Attributes.parseAttributesList(builder);
		// traitement possible de l'opérateur de retour de fonction "&"
		IsReference.parse(builder);

		// cas particulier où l'identificateur est un mot clef.
		// on ignore le mot clef.
		if (builder.compare(PhpTokenTypes.tsKEYWORDS) || builder.compare(PhpTokenTypes.IDENTIFIER)) {
			builder.advanceLexer();
		}
		else {
			builder.error(PhpParserErrors.expected(PhpTokenTypes.IDENTIFIER));
		}

		if (builder.compareAndEat(PhpTokenTypes.chLPAREN))
		{
			ParameterList.parse(builder, false);

			builder.match(PhpTokenTypes.chRPAREN);
		}
		else
		{
			builder.match(PhpTokenTypes.chLPAREN);
		}

		Function.parseReturnType(builder);
		IElementType methodBody = parseMethodBody(builder);
		// A semicolon after a braced body is eaten so it is not read as the start of the next
		// member.
		if (methodBody != PhpTokenTypes.opSEMICOLON) {
			builder.compareAndEat(PhpTokenTypes.opSEMICOLON);
		}
		method.done(PhpStubElementTypes.CLASS_METHOD);

		return PhpStubElementTypes.CLASS_METHOD;
	}

	private static IElementType parseMethodBody(PhpPsiBuilder builder) {
		if (builder.compareAndEat(PhpTokenTypes.opSEMICOLON)) {
			return PhpTokenTypes.opSEMICOLON;
		}
		if (builder.compare(PhpTokenTypes.chLBRACE)) {
			StatementList.parseFast(builder);
		}
		else {
			builder.match(PhpTokenTypes.chLBRACE);
		}
		return PhpElementTypes.GROUP_STATEMENT;
	}
}
