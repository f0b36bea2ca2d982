/*
 * Parses PHP function calls and static member calls or references into PSI nodes. parse tries a
 * define(...) call first, then a call through a variable, then a possibly namespaced name,
 * 'static' or parenthesized callee. For Class:: forms it rewinds and reparses the class part
 * through ClassReference. Each call path ends in parseFunctionCallParamListOrCallable, which takes
 * either a first-class callable '(...)' or an argument list built from PARAM_LIST_PARSER_PART.
 * Speculative reads open a marker first and then complete, drop or roll it back, so a failed
 * attempt returns EMPTY_INPUT with the builder back where it started.
 */
package com.jetbrains.php.lang.parser.parsing.calls;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.PhpFrontBackBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.Namespace;
import com.jetbrains.php.lang.parser.parsing.classes.ClassReference;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;
import com.jetbrains.php.lang.parser.parsing.expressions.PrimaryExpression;

import org.jetbrains.annotations.NotNull;

public final class Function {
  /**
   * Token kinds named in the error when nothing usable follows '::' in parse.
   */
  private static final TokenSet AFTER_SCOPE_RES =
    TokenSet.create(PhpTokenTypes.VARIABLE, PhpTokenTypes.IDENTIFIER,
                    PhpTokenTypes.DOLLAR, PhpTokenTypes.chLBRACE);

  /**
   * Parses one call argument: an optional 'name:' prefix, an optional '...', then either a
   * by-reference variable after '&' or a general expression.
   */
  private static final ParserPart PARAM_LIST_PARSER_PART = new ParserPart() {
    @Override
    public IElementType parse(PhpPsiBuilder builder) {
      final boolean optionalNameParsed = parseOptionalName(builder);

      builder.compareAndEat(PhpTokenTypes.opVARIADIC); // ...$args

      // The marker is set after '&' is eaten, so if no plain variable follows, the rollback only
      // rewinds to just past '&' and the rest is reparsed as an expression.
      if (builder.compareAndEat(PhpTokenTypes.opBIT_AND)) {
        final PsiBuilder.Marker marker = builder.mark();
        IElementType result = Variable.parse(builder);
        if (result == PhpStubElementTypes.VARIABLE) { // PARAM by REF
          marker.done(PhpStubElementTypes.VARIABLE);
          return result;
        }
        else {
          marker.rollbackTo();
        }
      }
      final IElementType expression = Expression.parse(builder);
      // A name with nothing after it, as in 'f(x:)', is reported but returns EXPRESSION so it
      // still counts as an argument, while an unnamed empty input is passed through unchanged.
      if (expression == PhpElementTypes.EMPTY_INPUT && optionalNameParsed) {
        builder.error(PhpParserErrors.getExpressionExpectedMessage());
        return PhpElementTypes.EXPRESSION;
      }

      return expression;
    }
  };

  /**
   * The rollback is needed because eatNamedArgumentPart can consume an identifier before finding
   * no colon after it.
   */
  private static boolean parseOptionalName(PhpPsiBuilder builder) {
    final PsiBuilder.Marker nameIdentifier = builder.mark();
    if (eatNamedArgumentPart(builder)) {
      nameIdentifier.drop();
      return true;
    }
    nameIdentifier.rollbackTo();
    return false;
  }

  private static boolean eatNamedArgumentPart(PhpPsiBuilder builder) {
    // a keyword followed by ':' is used as an argument name
    if (builder.compare(PhpTokenTypes.tsKEYWORDS) && builder.lookAhead() == PhpTokenTypes.opCOLON) {
      builder.remapToIdentifier();
      builder.advanceLexer();
      builder.advanceLexer();
      return true;
    }
    // Because of short-circuiting, the identifier stays eaten when no colon follows, and only the
    // caller's rollback restores it.
    return builder.compareAndEat(PhpTokenTypes.IDENTIFIER) && builder.compareAndEat(PhpTokenTypes.opCOLON);
  }

  /**
   * For '\DEFINE('A', 1)' this builds an NS_REFERENCE node for the leading backslash and a call
   * node typed by parseFunctionCallParamListOrCallable. It returns DEFINE so the caller can tell
   * the case apart. The name check ignores case and requires '(' right after it.
   */
  public static IElementType tryToParseDefine(final PhpPsiBuilder builder) {
    final PsiBuilder.Marker functionCall = builder.mark();
    final PsiBuilder.Marker namespace = builder.mark();
    if (builder.compareAndEat(PhpTokenTypes.NAMESPACE_RESOLUTION)) {
      namespace.done(PhpElementTypes.NS_REFERENCE);
    }
    else {
      namespace.drop();
    }
    if (builder.compare(PhpTokenTypes.IDENTIFIER)) {
      final String text = builder.getTokenText();
      if (text != null && text.equalsIgnoreCase("define")) {
        builder.advanceLexer();
        if (builder.compare(PhpTokenTypes.chLPAREN)) {
          functionCall.done(parseFunctionCallParamListOrCallable(builder, true));
          return PhpStubElementTypes.DEFINE;
        }
      }
    }
    functionCall.rollbackTo();
    return PhpElementTypes.EMPTY_INPUT;
  }

  /**
   * Matches exactly '(...)'. Any other token sequence rewinds, so the ordinary argument list can
   * parse the same parentheses.
   */
  public static boolean tryParseFirstClassCallable(final PhpPsiBuilder builder) {
    PsiBuilder.Marker marker = builder.mark();
    if (builder.compareAndEat(PhpTokenTypes.chLPAREN) &&
        builder.compareAndEat(PhpTokenTypes.opVARIADIC) &&
        builder.compareAndEat(PhpTokenTypes.chRPAREN)) {
      marker.drop();
      return true;
    }
    marker.rollbackTo();
    return false;
  }

  public static IElementType parse(final PhpPsiBuilder builder) {
    IElementType result = tryToParseDefine(builder);
    if (result != PhpElementTypes.EMPTY_INPUT) return result;

    // A callee such as '$f' gets its own node typed by the variable parser, and the call is then
    // parsed as a function call.
    PsiBuilder.Marker variable = builder.mark();
    result = Variable.parseVariableWithoutObjects(builder);
    if (result != PhpElementTypes.EMPTY_INPUT) {
      variable.done(result);
      return parseFunctionCallParamListOrCallable(builder, true);
    }
    else {
      variable.drop();
    }

    PsiBuilder.Marker rollback = builder.mark();
    Namespace.parseReference(builder);
    // After an optional namespace, a callee must start with an identifier, 'static' or '('.
    // Otherwise nothing is consumed.
    if (!builder.compare(PhpTokenTypes.IDENTIFIER) && !builder.compare(PhpTokenTypes.kwSTATIC) && !builder.compare(PhpTokenTypes.chLPAREN)) {
      rollback.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }
    else if (builder.compare(PhpTokenTypes.chLPAREN)) {
      // For '('strlen')(1)' the parenthesized callee is kept only when parseParens reports a
      // parenthesized expression.
      PsiBuilder.Marker parens = builder.mark();
      final IElementType parse = PrimaryExpression.parseParens(builder);
      if (parse == PhpElementTypes.PARENTHESIZED_EXPRESSION) {
        parens.done(PhpElementTypes.PARENTHESIZED_EXPRESSION);
      } else {
        parens.rollbackTo();
      }
    }
    else builder.advanceLexer();

    if (builder.compare(PhpTokenTypes.chLPAREN)) {
      rollback.drop();
      return parseFunctionCallParamListOrCallable(builder, true);
    }

    // For 'Foo::bar()' the name already read is rewound and parsed again by ClassReference, so the
    // class part gets its own reference node.
    if (builder.compare(PhpTokenTypes.SCOPE_RESOLUTION)) {
      rollback.rollbackTo();

      rollback = builder.mark();

      ClassReference.parse(builder);
      builder.match(PhpTokenTypes.SCOPE_RESOLUTION);
      // 'Foo::class' yields CLASS_CONSTANT_REFERENCE, while a keyword followed by '(' is treated
      // as a method call.
      if (builder.compareAndEat(PhpTokenTypes.tsKEYWORDS)) {
        rollback.drop();
        if (builder.compare(PhpTokenTypes.chLPAREN)) {
          return parseFunctionCallParamListOrCallable(builder, false);
        } else {
          return PhpElementTypes.CLASS_CONSTANT_REFERENCE;
        }
      }
      else if (builder.compareAndEat(PhpTokenTypes.IDENTIFIER)) {
        // A plain 'Foo::BAR' without '(' is not taken here: everything rolls back and EMPTY_INPUT
        // is returned.
        if (builder.compare(PhpTokenTypes.chLPAREN)) {
          rollback.drop();
          return parseFunctionCallParamListOrCallable(builder, false);
        }
        else {
          rollback.rollbackTo();
          return PhpElementTypes.EMPTY_INPUT;
        }
      }
      else if (builder.compareAndEat(PhpTokenTypes.chLBRACE)) {
        // Handles 'Foo::{expr}', reporting an empty body but still closing the brace.
        final IElementType parse = Expression.parse(builder);
        if (parse == PhpElementTypes.EMPTY_INPUT) {
          builder.error(PhpParserErrors.expected(PhpFrontBackBundle.message("expression1")));
        }
        builder.match(PhpTokenTypes.chRBRACE);
        rollback.drop();
        if (builder.compare(PhpTokenTypes.chLPAREN)) {
          return parseFunctionCallParamListOrCallable(builder, false);
        } else {
          return PhpElementTypes.CLASS_CONSTANT_REFERENCE;
        }
      }

      // The new marker starts where rollback starts, so for 'Foo::$m()' it can wrap the class
      // reference and member together when the result is neither empty nor a plain VARIABLE.
      variable = rollback.precede();

      result = parseVariable(builder, rollback);
      if (result == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.expected(AFTER_SCOPE_RES));
        variable.drop();
      }
      else if (result == PhpStubElementTypes.VARIABLE) {
        variable.drop();
      }
      else {
        variable.done(result);
      }

      return parseFunctionCallParamListOrCallable(builder, false);
    }

    rollback.rollbackTo();
    return PhpElementTypes.EMPTY_INPUT;
  }

  @NotNull
  public static IElementType parseFunctionCallParamListOrCallable(PhpPsiBuilder builder, boolean isFunction) {
    if (tryParseFirstClassCallable(builder)) {
      return isFunction ? PhpElementTypes.CALLABLE_FUNCTION : PhpElementTypes.CALLABLE_METHOD;
    }
    parseFunctionCallParameterList(builder);
    return isFunction ? PhpElementTypes.FUNCTION_CALL : PhpElementTypes.METHOD_REFERENCE;
  }

  /**
   * Only a plain VARIABLE result gets its node here. The outer rollback marker and FIELD_REFERENCE
   * are handed to Variable.parseVariableWithoutObjects for the other forms.
   */
  private static IElementType parseVariable(final PhpPsiBuilder builder, PsiBuilder.Marker rollback) {
    PsiBuilder.Marker variable = builder.mark();

    IElementType result = Variable.parseVariableWithoutObjects(builder, rollback, PhpElementTypes.FIELD_REFERENCE);
    if (result == PhpStubElementTypes.VARIABLE) {
      variable.done(result);
    }
    else {
      variable.drop();
    }
    return result;
  }

  public static void parseFunctionCallParameterList(final PhpPsiBuilder builder) {
    builder.match(PhpTokenTypes.chLPAREN);

    PsiBuilder.Marker paramList = builder.mark();
    // The first argument is parsed before the helper runs and is passed in as the lead result, and
    // later items reuse the same parser part.
    ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, PARAM_LIST_PARSER_PART.parse(builder), PARAM_LIST_PARSER_PART, true);
    // a dangling comma is reported as a missing expression
    if (builder.compareAndEat(PhpTokenTypes.opCOMMA)) {
      builder.error(PhpParserErrors.getExpressionExpectedMessage());
    }
    // The PARAMETER_LIST node covers only the arguments, not the surrounding parentheses.
    paramList.done(PhpElementTypes.PARAMETER_LIST);

    builder.match(PhpTokenTypes.chRPAREN);
  }
}
