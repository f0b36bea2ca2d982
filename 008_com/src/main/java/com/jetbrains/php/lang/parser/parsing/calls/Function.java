/*
 * Recognises call-like PHP expressions, builds their nodes on the shared PhpPsiBuilder and returns
 * the element type the caller should use. parse tries each form in turn. It starts with a
 * define(...) call, then a call through a variable, then a plain or namespaced function call. Last
 * comes a static member access after '::', which ends as a method reference or a class constant
 * reference. Each failed attempt rolls its markers back, so a returned EMPTY_INPUT leaves the
 * token position unchanged. All call forms share parseFunctionCallParameterList, which takes its
 * argument items from PARAM_LIST_PARSER_PART.
 */
package com.jetbrains.php.lang.parser.parsing.calls;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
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
import com.jetbrains.php.lang.parser.parsing.expressions.StaticScalar;

public class Function {
  /**
   * Tokens that may follow '::' in a static member access; used only to word the error when none
   * of them is found.
   */
  private static final TokenSet AFTER_SCOPE_RES = TokenSet.create(PhpTokenTypes.VARIABLE, PhpTokenTypes.IDENTIFIER, PhpTokenTypes.DOLLAR, PhpTokenTypes.chLBRACE);

  /**
   * Matches define("NAME", value) with an optional third argument, wrapping the literal name as a
   * STRING node. On success the outer marker is dropped, so no node is built here and DEFINE is
   * only returned for the caller to use. Any mismatch rolls back every consumed token.
   */
  public static IElementType tryToParseDefine(PhpPsiBuilder builder) {
    PsiBuilder.Marker define = builder.mark();

    if (builder.compare(PhpTokenTypes.IDENTIFIER)) {
      String text = builder.getTokenText();
      // The comparison ignores case, so Define(...) and DEFINE(...) match as well.
      if (text != null && text.equalsIgnoreCase("define")) {
        builder.advanceLexer();
        if (builder.compareAndEat(PhpTokenTypes.chLPAREN)) {
          PsiBuilder.Marker name = builder.mark();
          if (builder.compareAndEat(StaticScalar.STRING_START)) {
            builder.match(StaticScalar.STRING_BODY);
            builder.match(StaticScalar.STRING_END);
            name.done(PhpElementTypes.STRING);

            if (builder.compareAndEat(PhpTokenTypes.opCOMMA)) {
              IElementType stmt = Expression.parse(builder);

              if (stmt != PhpElementTypes.EMPTY_INPUT) {
                if (builder.compareAndEat(PhpTokenTypes.opCOMMA)) {
                  // A comma with nothing after it still counts as a define, with an error left in
                  // the tree.
                  if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
                    builder.error("expected: expression");
                  }
                }
                if (builder.compareAndEat(PhpTokenTypes.chRPAREN)) {
                  define.drop();
                  return PhpStubElementTypes.DEFINE;
                }
              }
            }
          }
        }
      }
    }
    define.rollbackTo();
    return PhpElementTypes.EMPTY_INPUT;
  }

  /**
   * Parses one call argument. It takes an optional '...' spread, then after '&' a variable wrapped
   * as VARIABLE. If no variable follows the '&', only the variable attempt is rolled back: the '&'
   * stays eaten and a general expression is parsed instead.
   */
  private static final ParserPart PARAM_LIST_PARSER_PART = new ParserPart() {
    public IElementType parse(PhpPsiBuilder builder) {
      builder.compareAndEat(PhpTokenTypes.opVARIADIC);
      if (builder.compareAndEat(PhpTokenTypes.opBIT_AND)) {
        PsiBuilder.Marker var = builder.mark();
        IElementType result = Variable.parse(builder);
        if (result == PhpStubElementTypes.VARIABLE) {
          var.done(PhpStubElementTypes.VARIABLE);
          return result;
        } else {
          var.rollbackTo();
        }
      }
      return Expression.parse(builder);
    }
  };

  public static IElementType parse(final PhpPsiBuilder builder) {
    IElementType result = tryToParseDefine(builder);
    if (result != PhpElementTypes.EMPTY_INPUT) {
      return result;
    }

    PsiBuilder.Marker variable = builder.mark();

    // Handles calls through a variable such as $f(...); the node takes whatever type the variable
    // parser reported.
    result = Variable.parseVariableWithoutObjects(builder);

    if (result != PhpElementTypes.EMPTY_INPUT) {
      variable.done(result);
      parseFunctionCallParameterList(builder);

      return PhpElementTypes.FUNCTION_CALL;
    }
    variable.drop();
    // The name is consumed only to peek at the token after it, and this marker can undo that.
    PsiBuilder.Marker rollback = builder.mark();
    Namespace.parseReference(builder);

    // static is accepted so that static::method() reaches the '::' branch.
    if (builder.compare(PhpTokenTypes.IDENTIFIER) || builder.compare(PhpTokenTypes.kwSTATIC)) {
      builder.advanceLexer();
      if (builder.compare(PhpTokenTypes.chLPAREN)) {
        rollback.drop();
        parseFunctionCallParameterList(builder);
        return PhpElementTypes.FUNCTION_CALL;
      } else if (builder.compare(PhpTokenTypes.SCOPE_RESOLUTION)) {
        // Rewinds and reparses the name through ClassReference, so the class part of Foo::bar()
        // gets its own node instead of raw tokens.
        rollback.rollbackTo();
        rollback = builder.mark();
        ClassReference.parse(builder);
        builder.match(PhpTokenTypes.SCOPE_RESOLUTION);

        // A keyword followed by '(' is a method call such as Foo::list(); without '(' it is taken
        // as a constant such as Foo::class.
        if (builder.compareAndEat(PhpTokenTypes.tsKEYWORDS)) {
          rollback.drop();
          if (builder.compare(PhpTokenTypes.chLPAREN)) {
            parseFunctionCallParameterList(builder);
            return PhpElementTypes.METHOD_REFERENCE;
          }
          return PhpElementTypes.CLASS_CONSTANT_REFERENCE;
        } else if (builder.compareAndEat(PhpTokenTypes.IDENTIFIER)) {
          if (builder.compare(PhpTokenTypes.chLPAREN)) {
            rollback.drop();
            parseFunctionCallParameterList(builder);
            return PhpElementTypes.METHOD_REFERENCE;
          } else {
            // Foo::BAR without parentheses is not handled here; rolling back lets another parser
            // take it as a constant.
            rollback.rollbackTo();
            return PhpElementTypes.EMPTY_INPUT;
          }
        } else if (builder.compareAndEat(PhpTokenTypes.chLBRACE)) {
          PsiBuilder.Marker name = builder.mark();
          builder.match(StaticScalar.STRING_START);
          builder.match(StaticScalar.STRING_BODY);
          builder.match(StaticScalar.STRING_END);
          name.done(PhpElementTypes.STRING);
          builder.match(PhpTokenTypes.chRBRACE);

          if (builder.compare(PhpTokenTypes.chLPAREN)) {
            rollback.drop();
            parseFunctionCallParameterList(builder);
            return PhpElementTypes.METHOD_REFERENCE;
          }
        } else {
          // Any other token, as in Foo::$method(...), is read as a variable name. An error is
          // reported if none is found, but parsing still goes on into the argument list.
          rollback.drop();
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
    }
    rollback.rollbackTo();
    return PhpElementTypes.EMPTY_INPUT;
  }

  /**
   * Parses '(' arguments ')', with PARAMETER_LIST covering only what lies between the parentheses.
   * The first argument is parsed up front and handed to ListParsingHelper as the lead element for
   * the rest of the list.
   */
  public static void parseFunctionCallParameterList(PhpPsiBuilder builder) {
    builder.match(PhpTokenTypes.chLPAREN);
    PsiBuilder.Marker paramList = builder.mark();
    ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, PARAM_LIST_PARSER_PART.parse(builder), PARAM_LIST_PARSER_PART, false);
    // A trailing comma, as in f(a,), is consumed and reported instead of being left for the
    // caller.
    if (builder.compareAndEat(PhpTokenTypes.opCOMMA)) {
      builder.error("Expected: expression");
    }
    paramList.done(PhpElementTypes.PARAMETER_LIST);
    builder.match(PhpTokenTypes.chRPAREN);
  }
}
