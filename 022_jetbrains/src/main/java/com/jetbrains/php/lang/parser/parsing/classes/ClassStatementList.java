/*
 * Parses the body of a class declaration into PSI nodes. parse loops until a closing brace or end
 * of input, and for each member it tries a trait use statement, a constant, a field and then a
 * method, keeping the first result that is not EMPTY_INPUT. parseUse builds one USE_LIST node that
 * holds a USE node per listed trait and, when a brace block follows, a TRAIT_USE_RULE node per
 * rule.
 */
package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.Namespace;

public class ClassStatementList
{
	private static final TokenSet EXPECTED_AFTER_AS = TokenSet.orSet(
			PhpTokenTypes.tsVISIBILITY_MODIFIERS,
			TokenSet.create(PhpTokenTypes.IDENTIFIER, PhpTokenTypes.kwFINAL)
	);

	private static final TokenSet EXPECTED_IN_USE_TRAIT_RULE = TokenSet.create(PhpTokenTypes.kwAS, PhpTokenTypes.kwINSTEADOF);
	private static final TokenSet MODIFIERS = TokenSet.orSet(
			PhpTokenTypes.tsVISIBILITY_MODIFIERS,
			TokenSet.create(PhpTokenTypes.kwFINAL)
	);

	/**
	 * Parses class statements
	 */
	public static void parse(PhpPsiBuilder builder)
	{
		// The loop stops at chRBRACE without consuming it, so the closing brace is left for the
		// caller.
		while(!builder.eof() && !builder.compare(PhpTokenTypes.chRBRACE))
		{
			IElementType result = parseStatement(builder);

			if(result == PhpElementTypes.EMPTY_INPUT)
			{
				// If no member parser matched, the error is reported and one token is skipped;
				// without advancing, an unrecognised token would make the loop spin forever.
				builder.error(PhpParserErrors.unexpected(builder.getTokenType()));
				builder.advanceLexer();
			}
		}
	}

	/**
	 * Parses class statement
	 */
	private static IElementType parseStatement(PhpPsiBuilder builder)
	{
		IElementType result = parseUse(builder);

		if(result == PhpElementTypes.EMPTY_INPUT)
		{
			result = ClassConstant.parse(builder);

			if(result == PhpElementTypes.EMPTY_INPUT)
			{
				result = ClassField.parse(builder);

				if(result == PhpElementTypes.EMPTY_INPUT)
				{
					result = ClassMethod.parse(builder);
				}
			}
		}

		return result;
	}

	/**
	 * Parses a trait use statement with its optional block of conflict resolution rules
	 */
	public static IElementType parseUse(PhpPsiBuilder builder)
	{
		if(!builder.compare(PhpTokenTypes.kwUSE))
		{
			return PhpElementTypes.EMPTY_INPUT;
		}

		// The marker is opened before the `use` keyword is eaten, so the USE_LIST node covers the
		// keyword too.
		PsiBuilder.Marker useList = builder.mark();

		builder.advanceLexer();


		do
		{
			// Each reference is wrapped in a USE node even when ClassReference.parse fails, so a
			// bad entry still yields a node next to its error.
			PsiBuilder.Marker use = builder.mark();

			IElementType result = ClassReference.parse(builder);
			if(result == PhpElementTypes.EMPTY_INPUT)
			{
				builder.error(PhpParserErrors.expected("class reference"));
			}

			use.done(PhpStubElementTypes.USE);
		}
		while(builder.compareAndEat(PhpTokenTypes.opCOMMA));

		if(builder.compareAndEat(PhpTokenTypes.chLBRACE))
		{
			while(!builder.compareAndEat(PhpTokenTypes.chRBRACE) && !builder.eof())
			{
				PsiBuilder.Marker rule = builder.mark();
				// Three markers start at the same position: classR is completed only if `::`
				// follows, method covers the trait part and method name, and rule covers the whole
				// rule; for `foo as bar;` classR is dropped and METHOD_REFERENCE covers just
				// `foo`.
				PsiBuilder.Marker method = builder.mark();
				PsiBuilder.Marker classR = builder.mark();

				// trait name or namespace
				Namespace.parseReference(builder);

				// trait name or method name
				builder.match(PhpTokenTypes.IDENTIFIER);

				if(builder.compare(PhpTokenTypes.SCOPE_RESOLUTION))
				{
					classR.done(PhpElementTypes.CLASS_REFERENCE);

					builder.advanceLexer();
					builder.match(PhpTokenTypes.IDENTIFIER);
				}
				else
				{
					classR.drop();
				}
				method.done(PhpElementTypes.METHOD_REFERENCE);

				if(builder.compareAndEat(PhpTokenTypes.kwAS))
				{
					// A modifier and a new name are each optional after `as`, but at least one
					// must appear, so `foo as;` reports an error.
					boolean vis = builder.compareAndEat(MODIFIERS);
					boolean name = builder.compareAndEat(PhpTokenTypes.IDENTIFIER);

					if(!vis && !name)
					{
						builder.error(PhpParserErrors.expected(EXPECTED_AFTER_AS));
					}

				}
				else if(builder.compareAndEat(PhpTokenTypes.kwINSTEADOF))
				{
					classR = builder.mark();
					builder.match(PhpTokenTypes.IDENTIFIER);
					classR.done(PhpElementTypes.CLASS_REFERENCE);
				}
				else
				{
					builder.error(PhpParserErrors.expected(EXPECTED_IN_USE_TRAIT_RULE));
				}

				// Any leftover tokens are skipped up to `;` or `}`, so a malformed rule does not
				// run into the next one; `}` is not eaten here, so the outer loop's compareAndEat
				// can close the block.
				while(!builder.compare(PhpTokenTypes.opSEMICOLON) && !builder.compare(PhpTokenTypes.chRBRACE) && !builder.eof())
				{
					builder.advanceLexer();
				}

				builder.match(PhpTokenTypes.opSEMICOLON);

				rule.done(PhpStubElementTypes.TRAIT_USE_RULE);
			}
		}

		// The trailing semicolon is consumed only when present, as after `use A, B;`.
		builder.compareAndEat(PhpTokenTypes.opSEMICOLON);

		useList.done(PhpElementTypes.USE_LIST);

		// Once `use` is seen, USE_LIST is always returned, so parseStatement does not try the
		// other member parsers.
		return PhpElementTypes.USE_LIST;
	}
}
