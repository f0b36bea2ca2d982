/*
 * Parses PHP call-like constructs: define(...) calls, calls on a variable, plain or namespaced
 * function calls, calls on a parenthesized callee, and static member access through "::", which
 * becomes a method reference or a class constant reference. parse first tries tryToParseDefine,
 * then a variable callee, then a name, static or parenthesized form, and uses markers to roll back
 * when no call follows, so input it rejects leaves no tokens consumed. Every argument list goes
 * through parseFunctionCallParameterList, which parses each argument with PARAM_LIST_PARSER_PART,
 * covering a "name:" prefix, a leading "..." and by-reference "&$var".
 */
package com.jetbrains.php.lang.parser.parsing.calls;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.PhpBundle;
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

import static com.jetbrains.php.lang.lexer.PhpTokenTypes.*;

public class Function {
  /**
   * Tokens reported as expected after "::" when the member is not a keyword, an identifier or a
   * brace; used only by the error at the end of parse.
   */
  private static final TokenSet AFTER_SCOPE_RES = TokenSet.create(VARIABLE, IDENTIFIER, DOLLAR, chLBRACE);

  private static final ParserPart PARAM_LIST_PARSER_PART = new ParserPart() {
    @Override
    public IElementType parse(PhpPsiBuilder builder) {

      // The named-argument prefix is taken before "...", so "name: ...$x" is accepted in that
      // order.
      boolean optionalNameParsed = parseOptionalName(builder);

      builder.compareAndEat(opVARIADIC);

      // reads '&' operator
      if (builder.compareAndEat(opBIT_AND)) {
        // The marker sits after '&', so when the operand is not a plain variable the rollback
        // keeps '&' consumed and the operand is parsed again as a general expression.
        PsiBuilder.Marker var = builder.mark();
        IElementType result = Variable.parse(builder);
        if (result == PhpStubElementTypes.VARIABLE) {
          var.done(PhpStubElementTypes.VARIABLE);
          return result;
        }

        var.rollbackTo();
      }
      IElementType expression = Expression.parse(builder);
      // For "f(a: )" a name was eaten but nothing follows, so an error is reported and EXPRESSION
      // is returned rather than EMPTY_INPUT.
      if (expression == PhpElementTypes.EMPTY_INPUT && optionalNameParsed) {
        builder.error(PhpParserErrors.getExpressionExpectedMessage());
        return PhpElementTypes.EXPRESSION;
      }
      return expression;
    }
  };

  private static boolean parseOptionalName(PhpPsiBuilder builder) {
    // Rolling back restores an identifier that had no colon after it, so "f(foo)" still parses foo
    // as an expression.
    PsiBuilder.Marker nameIdentifier = builder.mark();
    if (eatNamedArgumentPart(builder)) {
      nameIdentifier.drop();
      return true;
    }

    nameIdentifier.rollbackTo();
    return false;
  }

  // eats the "name:" prefix of a named argument; a keyword used as the name is remapped to an identifier
  private static boolean eatNamedArgumentPart(PhpPsiBuilder builder) {
    // A keyword directly followed by ':', as in "f(array: $x)", is remapped to an identifier
    // before the name and the colon are consumed.
    if (builder.compare(tsKEYWORDS) && builder.lookAhead() == opCOLON) {
      builder.remapToIdentifier();
      builder.advanceLexer(); // for named parameter
      builder.advanceLexer(); // for colon
      return true;
    }
    if (builder.compareAndEat(IDENTIFIER)) {
      if (builder.compareAndEat(opCOLON)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Matches an optional leading "\" and then the identifier define, compared without case,
   * followed by '('; the call node is typed FUNCTION_CALL while DEFINE is returned to the caller.
   */
  public static IElementType tryToParseDefine(PhpPsiBuilder builder) {
    final PsiBuilder.Marker functionCall = builder.mark();
    final PsiBuilder.Marker namespace = builder.mark();

    if (builder.compareAndEat(NAMESPACE_RESOLUTION)) {
      namespace.done(PhpElementTypes.NS_REFERENCE);
    }
    else {
      namespace.drop();
    }

    if (builder.compare(IDENTIFIER)) {
      final String text = builder.getTokenText();

      if (text != null && text.equalsIgnoreCase("define")) {
        builder.advanceLexer();

        if (builder.compare(chLPAREN)) {
          parseFunctionCallParameterList(builder);
          functionCall.done(PhpElementTypes.FUNCTION_CALL);

          return PhpStubElementTypes.DEFINE;
        }
      }
    }

    // The namespace marker is nested inside functionCall, so this rollback also undoes any
    // NS_REFERENCE already completed.
    functionCall.rollbackTo();
    return PhpElementTypes.EMPTY_INPUT;
  }

  /** Parses a Function calls/ callbacks
   * | Namespace "\" SimpleReference  '('  ParamList ')'
   * | SimpleVariable                '('  ParamList ')'
   * | ArrayValue                    '('  ParamList ')'
   * | ClassTypeDesignator           "::" SimpleReference '(' ParamList ')' (callback)
   */
  public static IElementType parse(PhpPsiBuilder builder) {
    IElementType result = tryToParseDefine(builder);
    //if "Define" then return rightaway, either parse as function
    if (result != PhpElementTypes.EMPTY_INPUT) {
      return result;
    }

    // let's try parse a simple variable or array variable
    PsiBuilder.Marker variable = builder.mark();

    /*
      use Variable.parseVariableWithoutObjects() instead of a wider Variable.parse() to fix the following case:
      $obj->method(); - here '(' is a part of :method() not a part function call's params list.
    */
    result = Variable.parseVariableWithoutObjects(builder);
    // A variable callee such as "$f(...)"; the argument list is parsed without checking for '(',
    // and match reports an error when it is absent.
    if (result != PhpElementTypes.EMPTY_INPUT) {
      variable.done(result);
      parseFunctionCallParameterList(builder);

      return PhpElementTypes.FUNCTION_CALL;
    }

    variable.drop();

    // Covers the namespace reference and the name, so that input which turns out not to be a call
    // leaves nothing consumed.
    PsiBuilder.Marker rollback = builder.mark();

    Namespace.parseReference(builder);

    if (builder.compare(IDENTIFIER) || builder.compare(kwSTATIC) || builder.compare(chLPAREN)) {
      if (builder.compare(chLPAREN)) {
        PsiBuilder.Marker parens = builder.mark();
        // Handles "(expr)(...)"; when the parentheses do not form a parenthesized expression, the
        // builder returns to the '('.
        IElementType parse = PrimaryExpression.parseParens(builder);
        if (parse == PhpElementTypes.PARENTHESIZED_EXPRESSION) {
          parens.done(PhpElementTypes.PARENTHESIZED_EXPRESSION);
        } else {
          parens.rollbackTo();
        }
      } else {
        builder.advanceLexer();
      }

      if (builder.compare(chLPAREN)) {
        // The name is followed by '(', so the namespace and name tokens stay consumed and a plain
        // call is parsed.
        rollback.drop();

        parseFunctionCallParameterList(builder);
        return PhpElementTypes.FUNCTION_CALL;
      }

      if (!builder.compare(SCOPE_RESOLUTION)) {
        rollback.rollbackTo();
        return PhpElementTypes.EMPTY_INPUT;
      }

      // The tokens are parsed again from the start so that ClassReference.parse wraps the name
      // before "::", as in "Foo::bar()".
      rollback.rollbackTo();

      rollback = builder.mark();
      ClassReference.parse(builder);
      builder.match(SCOPE_RESOLUTION);

      // A keyword member gives a method reference when '(' follows, as in "Foo::list()", and a
      // class constant reference otherwise, as in "Foo::class".
      if (builder.compareAndEat(tsKEYWORDS)) {
        rollback.drop();

        if (builder.compare(chLPAREN)) {
          parseFunctionCallParameterList(builder);
          return PhpElementTypes.METHOD_REFERENCE;
        }
        else {
          return PhpElementTypes.CLASS_CONSTANT_REFERENCE;
        }
      }
      else if (builder.compareAndEat(IDENTIFIER)) {
        if (builder.compare(chLPAREN)) {
          rollback.drop();
          parseFunctionCallParameterList(builder);
          return PhpElementTypes.METHOD_REFERENCE;
        }

        // An identifier without '(', as in "Foo::BAR", is undone so that this input is not taken
        // as a call.
        rollback.rollbackTo();
        return PhpElementTypes.EMPTY_INPUT;
      }
      else if (builder.compareAndEat(chLBRACE)) {
        // Handles "Foo::{expr}(...)"; when no '(' follows the brace, control falls through to the
        // final rollback.
        IElementType parse = Expression.parse(builder);
        if (parse == PhpElementTypes.EMPTY_INPUT) {
          builder.error(PhpParserErrors.expected(PhpBundle.message("expression1")));
        }

        builder.match(chRBRACE);
        if (builder.compare(chLPAREN)) {
          rollback.drop();

          parseFunctionCallParameterList(builder);
          return PhpElementTypes.METHOD_REFERENCE;
        }
      }
      else {
        rollback.drop();
        // Whatever follows "::" here is taken as a variable member, as in "Foo::$f()"; an error is
        // reported when no variable is found, and the argument list is still parsed.
        variable = builder.mark();

        result = Variable.parseVariableWithoutObjects(builder);
        if (result == PhpElementTypes.EMPTY_INPUT) {
          builder.error(PhpParserErrors.expected(AFTER_SCOPE_RES));
        }
        variable.done(result);

        parseFunctionCallParameterList(builder);
        return PhpElementTypes.METHOD_REFERENCE;
      }
    }

    // Also reached by the brace form without '(', undoing the class reference parsed after the
    // earlier rollback.
    rollback.rollbackTo();
    return PhpElementTypes.EMPTY_INPUT;
  }

  public static void parseFunctionCallParameterList(PhpPsiBuilder builder) {
    builder.match(chLPAREN);
    PsiBuilder.Marker paramList = builder.mark();

    // The first argument is parsed eagerly and passed in as the lead expression, and the helper
    // continues with comma-separated arguments using the same parser part.
    ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(
      builder, PARAM_LIST_PARSER_PART.parse(builder), PARAM_LIST_PARSER_PART, true);

    // A comma still present after the helper returns is consumed and reported as a missing
    // expression.
    if (builder.compareAndEat(opCOMMA)) {
      builder.error(PhpParserErrors.getExpressionExpectedMessage());
    }
    paramList.done(PhpElementTypes.PARAMETER_LIST);

    builder.match(chRPAREN);
  }

}
