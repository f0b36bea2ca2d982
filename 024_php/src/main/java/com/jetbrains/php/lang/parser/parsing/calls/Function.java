/*
 * Parses call-like expressions: define(...) with a literal name, calls through a variable, plain
 * or namespaced function calls, and static member calls or Class::class forms. parse tries each
 * shape in turn, using PSI builder markers so a failed attempt rolls back its input and returns
 * EMPTY_INPUT, which lets the caller try other rules. Every call shape ends in
 * parseFunctionCallParameterList, which wraps the arguments in a PARAMETER_LIST node.
 */
package com.jetbrains.php.lang.parser.parsing.calls;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.Namespace;
import com.jetbrains.php.lang.parser.parsing.classes.ClassReference;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

import static com.jetbrains.php.lang.lexer.PhpTokenTypes.DOLLAR;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.IDENTIFIER;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.SCOPE_RESOLUTION;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.STRING_LITERAL;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chLBRACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chLPAREN;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chRBRACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chRPAREN;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwCLASS;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwSTATIC;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opBIT_AND;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opCOMMA;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opVARIADIC;
import static com.jetbrains.php.lang.parser.PhpElementTypes.CLASS_CONSTANT_REFERENCE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.EMPTY_INPUT;
import static com.jetbrains.php.lang.parser.PhpElementTypes.FUNCTION_CALL;
import static com.jetbrains.php.lang.parser.PhpElementTypes.METHOD_REFERENCE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.PARAMETER_LIST;
import static com.jetbrains.php.lang.parser.PhpElementTypes.STRING;

public class Function {
	/**
	 * Used only to build the error message when nothing fitting follows '::'.
	 */
	private static final TokenSet AFTER_SCOPE_RES = TokenSet.create(PhpTokenTypes.VARIABLE, IDENTIFIER, DOLLAR, chLBRACE);

  /**
   * Parses one argument, allowing an optional '...' and then '&'. After '&', a plain variable
   * becomes a VARIABLE node. Otherwise the input rolls back to just after '&', which stays
   * consumed, and a general expression is parsed.
   */
  private static final ParserPart PARAM_LIST_PARSER_PART = new ParserPart() {
    @Override
    public IElementType parse(PhpPsiBuilder builder) {
      builder.compareAndEat(opVARIADIC);
      if (builder.compareAndEat(opBIT_AND)) {
        final PsiBuilder.Marker refVar = builder.mark();
        final IElementType varType = Variable.parse(builder);
        if (varType == PhpStubElementTypes.VARIABLE) {
          refVar.done(PhpStubElementTypes.VARIABLE);
          return varType;
        }
        refVar.rollbackTo();
      }

      return Expression.parse(builder);
    }
  };

	/**
	 * Only the full shape define('NAME', value [, expr]) succeeds. Any missing piece, such as
	 * define($n, 1) with a non-literal name, rolls back the whole attempt. An empty optional third
	 * argument only reports an error and does not abort.
	 */
	public static IElementType tryToParseDefine(PhpPsiBuilder builder) {
		final PsiBuilder.Marker define = builder.mark();

		if (builder.compare(IDENTIFIER)) {
			String text = builder.getTokenText();
			if (text != null && text.equalsIgnoreCase("define")) {
				builder.advanceLexer();

				if (builder.compareAndEat(chLPAREN)) {
					final PsiBuilder.Marker name = builder.mark();
					if (builder.compareAndEat(STRING_LITERAL) || builder.compareAndEat(STRING_LITERAL_SINGLE_QUOTE)) { // parse name
						name.done(STRING);

						if (builder.compareAndEat(opCOMMA) && Expression.parse(builder) != EMPTY_INPUT) { // parse value
							if (builder.compareAndEat(opCOMMA)) { // optional third param
								// The define stays recognised even when this expression is empty.
								if (Expression.parse(builder) == EMPTY_INPUT) {
									builder.error("expected: expression");
								}
							}

							if (builder.compareAndEat(chRPAREN)) {
								define.drop();
								return PhpStubElementTypes.DEFINE;
							}
						}
					}
				}
			}
		}

		define.rollbackTo();
		return EMPTY_INPUT;
	}

	public static IElementType parse(PhpPsiBuilder builder) {
		IElementType type = tryToParseDefine(builder);
		if(type != EMPTY_INPUT) {
			return type;
		}

		// A call through a variable such as $f(...); the parameter list is parsed without first
		// checking for '('.
		final PsiBuilder.Marker marker = builder.mark();
		type = Variable.parseVariableWithoutObjects(builder);
		if(type != EMPTY_INPUT) {
			marker.done(type);
			parseFunctionCallParameterList(builder);
			return FUNCTION_CALL;
		} else {
			marker.drop();
		}

		// Marks the start so the namespace prefix and name can be re-read by ClassReference if
		// '::' follows.
		final PsiBuilder.Marker markerAfterPrefix = builder.mark();
		Namespace.parseReference(builder); // skipping NSP
		if(builder.compare(IDENTIFIER) || builder.compare(kwSTATIC)) {
			builder.advanceLexer();

			// name( is a plain call; the marker is dropped, so no extra node wraps the name.
			if(builder.compare(chLPAREN)) {
				markerAfterPrefix.drop();
				parseFunctionCallParameterList(builder);
				return FUNCTION_CALL;
			}

			if (builder.compare(SCOPE_RESOLUTION)) {
				// Rewinds to before the prefix so ClassReference parses the full class name
				// itself.
				markerAfterPrefix.rollbackTo();
				final PsiBuilder.Marker markerBeforeClass = builder.mark();

				ClassReference.parse(builder);
				builder.match(SCOPE_RESOLUTION);

				if (builder.compareAndEat(kwCLASS)) {
					markerBeforeClass.drop();
					return CLASS_CONSTANT_REFERENCE;
				}

				// Foo::bar without '(' is rolled back entirely, so it is not taken as a method
				// call.
				if (builder.compareAndEat(IDENTIFIER)) {
					if (builder.compare(chLPAREN)) {
						markerBeforeClass.drop();
						parseFunctionCallParameterList(builder);
						return METHOD_REFERENCE;
					} else {
						markerBeforeClass.rollbackTo();
						return EMPTY_INPUT;
					}
				}

				// Foo::{'name'}( form: a single-quoted literal in braces must be followed by '(',
				// otherwise everything rolls back.
				if (builder.compareAndEat(chLBRACE)) {
					final PsiBuilder.Marker nameMarker = builder.mark();
					builder.match(STRING_LITERAL_SINGLE_QUOTE);
					nameMarker.done(STRING);
					builder.match(chRBRACE);
					if (!builder.compare(chLPAREN)) {
						markerBeforeClass.rollbackTo();
						return EMPTY_INPUT;
					}
				} else {
					// Foo::$name(...) form; a missing variable reports the expected tokens but
					// parsing still continues into the argument list.
					final PsiBuilder.Marker mark1 = builder.mark();
					type = Variable.parseVariableWithoutObjects(builder);
					if(type == EMPTY_INPUT) {
						builder.error(PhpParserErrors.expected(AFTER_SCOPE_RES));
					}
					mark1.done(type);
				}

				markerBeforeClass.drop();
				parseFunctionCallParameterList(builder);
				return METHOD_REFERENCE;
			}
		}

		// No call shape matched, so every token read since the prefix mark is given back.
		markerAfterPrefix.rollbackTo();
		return EMPTY_INPUT;
	}

	public static void parseFunctionCallParameterList(PhpPsiBuilder builder) {
		builder.match(chLPAREN);

    final PsiBuilder.Marker paramList = builder.mark();
    // The first argument is parsed before the call and passed in as the lead expression; the same
    // parser part handles the remaining comma-separated arguments.
    ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, PARAM_LIST_PARSER_PART.parse(builder), PARAM_LIST_PARSER_PART, false);
    // Trailing comma for function argument lists is prohibited
    if (builder.compareAndEat(opCOMMA)) {
      // The comma is consumed before reporting, so parsing still reaches ')' and the list node
      // closes normally.
      builder.error("Expected: expression");
    }
    paramList.done(PARAMETER_LIST);

		builder.match(chRPAREN);
	}
}
