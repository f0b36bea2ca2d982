/*
 * Parses the tightest-binding operands. parse opens two markers and asks parseOperand for one
 * operand, then passes the operand marker and its type to Variable.parsePostfix; the type that
 * call answers closes the outer marker. parseOperand tests each operand kind by its first token in
 * a fixed order and answers EMPTY_INPUT when none starts: match, isset/empty/eval, Variable.parse,
 * arrays, new, parentheses, numbers, strings, heredocs, shell commands, closures, yield, throw,
 * include and exit. Strings, heredocs and shell commands share parseStringContents, which builds
 * nodes for the variables embedded in them.
 */
package com.jetbrains.php.lang.parser.parsing.expressions;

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
import com.jetbrains.php.lang.parser.parsing.Attributes;
import com.jetbrains.php.lang.parser.parsing.calls.Function;
import com.jetbrains.php.lang.parser.parsing.calls.Variable;
import com.jetbrains.php.lang.parser.parsing.expressions.primary.Array;
import com.jetbrains.php.lang.parser.parsing.expressions.primary.NewExpression;
import com.jetbrains.php.lang.parser.parsing.functions.IsReference;
import com.jetbrains.php.lang.parser.parsing.functions.ParameterList;

/**
 * The operands that bind tightest: variables and their chains, literals, arrays, "new", closures,
 * parenthesized expressions, include and exit. Each is closed here as its own node, and the chain
 * links that may follow it ([index], ->member, (arguments)) wrap it.
 */
public final class PrimaryExpression {
  /**
   * include, include_once, require and require_once are handled alike: the keyword, then one
   * expression, answered as INCLUDE_EXPRESSION.
   */
  private static final TokenSet INCLUDES = TokenSet.create(PhpTokenTypes.kwINCLUDE, PhpTokenTypes.kwINCLUDE_ONCE,
                                                           PhpTokenTypes.kwREQUIRE, PhpTokenTypes.kwREQUIRE_ONCE);

  /** A writable operand, as unset and isset take them: a variable or one of its chains. */
  public static class WritableParserPart implements ParserPart {
    /**
     * The marker is closed with whatever Variable.parse answers, so each argument becomes its own
     * node. On EMPTY_INPUT it is dropped, so no empty node is left for the list parser.
     */
    @Override
    public IElementType parse(PhpPsiBuilder builder) {
      PsiBuilder.Marker variable = builder.mark();
      IElementType result = Variable.parse(builder);
      if (result == PhpElementTypes.EMPTY_INPUT) {
        variable.drop();
      }
      else {
        variable.done(result);
      }
      return result;
    }
  }

  /**
   * A single instance serves every isset call; WritableParserPart has no fields, so nothing
   * carries over between calls.
   */
  public static final ParserPart ISSET_VARIABLE_PARSER_PART = new WritableParserPart();

  private PrimaryExpression() {
  }

  public static IElementType parse(PhpPsiBuilder builder) {
    // Both markers start at the same position: operand goes to Variable.parsePostfix together with
    // the operand's type, and outer is closed with the type that call answers.
    PsiBuilder.Marker outer = builder.mark();
    PsiBuilder.Marker operand = builder.mark();
    IElementType result = parseOperand(builder);
    if (result == PhpElementTypes.EMPTY_INPUT || result == PhpElementTypes.ARRAY_CREATION_EXPRESSION) {
      // nothing parsed, or an array, which closed its own node and the indexes after it
      operand.drop();
      outer.drop();
      return result;
    }
    result = Variable.parsePostfix(builder, operand, result);
    outer.done(result);
    return result;
  }

  /**
   * Parses one operand; the caller closes the node with the type answered, except for arrays,
   * which close their own.
   */
  private static IElementType parseOperand(PhpPsiBuilder builder) {
    // "match" is a name to the lexer; where match expressions are on, "match (" starts one
    if (builder.matchExpressionSupported() && builder.compare(PhpTokenTypes.IDENTIFIER) &&
        "match".equalsIgnoreCase(builder.getTokenText()) && builder.lookAhead() == PhpTokenTypes.chLPAREN) {
      // The IDENTIFIER token is remapped to the match keyword before parseMatch consumes it. This
      // branch has to come before parseLanguageConstruct, which also starts at an IDENTIFIER
      // followed by "(".
      builder.remapToMatchKeyword();
      return parseMatch(builder);
    }
    IElementType construct = parseLanguageConstruct(builder);
    if (construct != PhpElementTypes.EMPTY_INPUT) return construct;
    // Variable.parse runs only after the language constructs have been ruled out, so "isset(",
    // "empty(" and "eval(" never reach it.
    IElementType result = Variable.parse(builder);
    if (result != PhpElementTypes.EMPTY_INPUT) return result;

    // Both "array" and "[" start an array; Array.parse closes its own node, which is why parse
    // drops its markers for ARRAY_CREATION_EXPRESSION.
    if (builder.compare(PhpTokenTypes.kwARRAY) || builder.compare(PhpTokenTypes.chLBRACKET)) {
      return Array.parse(builder);
    }
    if (builder.compare(PhpTokenTypes.kwNEW)) {
      return NewExpression.parse(builder);
    }
    if (builder.compare(PhpTokenTypes.chLPAREN)) {
      return parseParens(builder);
    }
    if (builder.compare(PhpTokenTypes.tsNUMBERS)) {
      // A number is a single token, so eating it is the whole parse.
      builder.advanceLexer();
      return PhpElementTypes.NUMBER;
    }
    if (builder.compare(PhpTokenTypes.chLSINGLE_QUOTE) || builder.compare(PhpTokenTypes.chLDOUBLE_QUOTE)) {
      return parseString(builder);
    }
    if (builder.compare(PhpTokenTypes.HEREDOC_START)) {
      return parseHeredoc(builder);
    }
    if (builder.compare(PhpTokenTypes.chLBACKTRICK)) {
      // a shell command holds the variables and {$expressions} of a double quoted string
      builder.advanceLexer();
      // parseStringContents stops at the closing backtick or at end of file without eating it,
      // leaving the backtick for the match call below.
      parseStringContents(builder, PhpTokenTypes.chRBACKTRICK);
      builder.match(PhpTokenTypes.chRBACKTRICK);
      return PhpElementTypes.SHELL_COMMAND;
    }
    if (builder.compare(PhpTokenTypes.kwFUNCTION) || builder.compare(PhpTokenTypes.kwFN) || builder.compare(PhpTokenTypes.ATTRIBUTE_START) ||
        builder.compare(PhpTokenTypes.kwSTATIC) && (builder.lookAhead() == PhpTokenTypes.kwFUNCTION || builder.lookAhead() == PhpTokenTypes.kwFN)) {
      return parseClosure(builder);
    }
    if (builder.compare(PhpTokenTypes.kwYIELD)) {
      // yield, yield value, yield key => value, yield from expr ("from" is a plain name to the lexer)
      builder.advanceLexer();
      // In "yield from $g", the name "from" is eaten before $g is read as the expression.
      if (builder.compare(PhpTokenTypes.IDENTIFIER) && "from".equalsIgnoreCase(builder.getTokenText())) {
        builder.advanceLexer();
      }
      // A bare "yield" reads no expression and needs no error, because the empty first
      // Expression.parse ends the condition. After "yield $k =>", a missing value is reported.
      if (Expression.parse(builder) != PhpElementTypes.EMPTY_INPUT && builder.compareAndEat(PhpTokenTypes.opHASH_ARRAY) &&
          Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.getExpressionExpectedMessage());
      }
      return PhpElementTypes.YIELD;
    }
    if (builder.compare(PhpTokenTypes.kwTHROW)) {
      // throw as an expression, as in $a ?? throw new E()
      builder.advanceLexer();
      if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.getExpressionExpectedMessage());
      }
      return PhpElementTypes.THROW;
    }
    if (builder.compare(INCLUDES)) {
      builder.advanceLexer();
      if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.getExpressionExpectedMessage());
      }
      return PhpStubElementTypes.INCLUDE_EXPRESSION;
    }
    if (builder.compare(PhpTokenTypes.tsEXIT)) {
      builder.advanceLexer();
      // Parentheses are optional after exit, and the expression inside them may be empty, so
      // "exit" and "exit()" both parse without an error.
      if (builder.compareAndEat(PhpTokenTypes.chLPAREN)) {
        Expression.parse(builder);
        builder.match(PhpTokenTypes.chRPAREN);
      }
      return PhpElementTypes.EXIT_EXPRESSION;
    }
    return PhpElementTypes.EMPTY_INPUT;
  }

  /**
   * isset(writable, ...), empty(expr) and eval(expr): names to the lexer, each its own node, not a
   * function call; EMPTY_INPUT where none starts.
   */
  private static IElementType parseLanguageConstruct(PhpPsiBuilder builder) {
    // All three constructs need a name directly followed by "("; other names, or these words
    // without "(", give EMPTY_INPUT with nothing consumed.
    if (!builder.compare(PhpTokenTypes.IDENTIFIER) || builder.lookAhead() != PhpTokenTypes.chLPAREN) {
      return PhpElementTypes.EMPTY_INPUT;
    }
    String name = builder.getTokenText();
    IElementType type = "isset".equalsIgnoreCase(name) ? PhpElementTypes.ISSET_EXPRESSION
                        : "empty".equalsIgnoreCase(name) ? PhpElementTypes.EMPTY_EXPRESSION
                        : "eval".equalsIgnoreCase(name) ? PhpElementTypes.EVAL_EXPRESSION : null;
    if (type == null) {
      return PhpElementTypes.EMPTY_INPUT;
    }
    // The two advances eat the name and the "(" that lookAhead has already confirmed.
    builder.advanceLexer();
    builder.advanceLexer();
    if (type == PhpElementTypes.ISSET_EXPRESSION) {
      // a comma may follow the last variable
      if (ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(builder, ISSET_VARIABLE_PARSER_PART, true) == 0) {
        // A zero count means no variable was read at all, as in "isset()".
        builder.error(PhpParserErrors.expected(PhpTokenTypes.VARIABLE));
      }
    }
    else if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
      builder.error(PhpParserErrors.getExpressionExpectedMessage());
    }
    builder.match(PhpTokenTypes.chRPAREN);
    return type;
  }

  /**
   * match (subject) { cond, cond => result, default => result }, each arm as MATCH_ARM or
   * DEFAULT_MATCH_ARM; a comma after the last arm is allowed.
   */
  private static IElementType parseMatch(PhpPsiBuilder builder) {
    builder.advanceLexer();
    builder.match(PhpTokenTypes.chLPAREN);
    if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
      builder.error(PhpParserErrors.getExpressionExpectedMessage());
    }
    builder.match(PhpTokenTypes.chRPAREN);
    builder.match(PhpTokenTypes.chLBRACE);
    // Arms repeat while commas separate them; an arm with no comma after it ends the loop, leaving
    // "}" for the final match. In "match ($x) { 1, 2 => 'a', default => 'b', }" the first arm
    // reads conditions 1 and 2. The second arm is DEFAULT_MATCH_ARM, and its comma is eaten, so
    // the loop then sees "}" and stops.
    while (!builder.eof() && !builder.compare(PhpTokenTypes.chRBRACE)) {
      PsiBuilder.Marker arm = builder.mark();
      IElementType armType = PhpElementTypes.MATCH_ARM;
      if (builder.compareAndEat(PhpTokenTypes.kwDEFAULT)) {
        armType = PhpElementTypes.DEFAULT_MATCH_ARM;
      }
      else {
        do {
          // Checked before each condition so that a comma right before "=>", as in "1, 2, => 'a'",
          // ends the condition list without an error.
          if (builder.compare(PhpTokenTypes.opHASH_ARRAY)) break;
          // An unreadable condition is reported once and ends the list, so the arm still goes on
          // to look for "=>" and its result.
          if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
            builder.error(PhpParserErrors.getExpressionExpectedMessage());
            break;
          }
        }
        while (builder.compareAndEat(PhpTokenTypes.opCOMMA));
      }
      builder.match(PhpTokenTypes.opHASH_ARRAY);
      if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.getExpressionExpectedMessage());
      }
      // The arm node is closed even after errors, so the tree keeps one node for each arm that was
      // started.
      arm.done(armType);
      if (!builder.compareAndEat(PhpTokenTypes.opCOMMA)) break;
    }
    builder.match(PhpTokenTypes.chRBRACE);
    return PhpElementTypes.MATCH_EXPRESSION;
  }

  /** "(expr)"; the caller closes it as PARENTHESIZED_EXPRESSION when that is answered. */
  public static IElementType parseParens(PhpPsiBuilder builder) {
    // Nothing is consumed when the token is not "(", and the caller gets EMPTY_INPUT.
    if (!builder.compareAndEat(PhpTokenTypes.chLPAREN)) {
      return PhpElementTypes.EMPTY_INPUT;
    }
    if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
      builder.error(PhpParserErrors.getExpressionExpectedMessage());
    }
    builder.match(PhpTokenTypes.chRPAREN);
    return PhpElementTypes.PARENTHESIZED_EXPRESSION;
  }

  /** A quoted string, with the variables and {$expressions} a double quoted one holds. */
  private static IElementType parseString(PhpPsiBuilder builder) {
    // The closing token follows from the opening one, so a single quoted string ends only at a
    // single closing quote, and a double quoted one only at a double quote.
    IElementType closing = builder.compare(PhpTokenTypes.chLSINGLE_QUOTE) ? PhpTokenTypes.chRSINGLE_QUOTE : PhpTokenTypes.chRDOUBLE_QUOTE;
    builder.advanceLexer();
    parseStringContents(builder, closing);
    builder.match(closing);
    return PhpElementTypes.STRING;
  }

  private static IElementType parseHeredoc(PhpPsiBuilder builder) {
    builder.advanceLexer();
    parseStringContents(builder, PhpTokenTypes.HEREDOC_END);
    builder.match(PhpTokenTypes.HEREDOC_END);
    return PhpElementTypes.HEREDOC;
  }

  private static void parseStringContents(PhpPsiBuilder builder, IElementType closing) {
    // Stops at the closing token or end of file and leaves the closing token for the caller's
    // match.
    while (!builder.eof() && !builder.compare(closing)) {
      if (builder.compare(PhpTokenTypes.VARIABLE) || builder.compare(PhpTokenTypes.DOLLAR_LBRACE)) {
        PsiBuilder.Marker variable = builder.mark();
        IElementType result = Variable.parseStringVariable(builder);
        // A null-safe access "?->" is two raw tokens, opQUEST then ARROW, so the member name is
        // two tokens ahead instead of one.
        boolean nullSafe = builder.compare(PhpTokenTypes.opQUEST) && builder.rawLookup(1) == PhpTokenTypes.ARROW;
        // Only a name right after the arrow makes a member access. "$a->b" in a string closes $a
        // as its own node, and precede then opens a wrapper before it. The arrow and "b" are
        // eaten, with "?" first when null-safe, and the wrapper closes as FIELD_REFERENCE. "$a->"
        // with no name leaves just the variable node.
        if ((builder.compare(PhpTokenTypes.ARROW) || nullSafe) && builder.rawLookup(nullSafe ? 2 : 1) == PhpTokenTypes.IDENTIFIER) {
          variable.done(result);
          variable = variable.precede();
          builder.compareAndEat(PhpTokenTypes.opQUEST);
          builder.advanceLexer();
          builder.advanceLexer();
          result = PhpElementTypes.FIELD_REFERENCE;
        }
        variable.done(result);
      }
      else if (builder.compare(PhpTokenTypes.chLBRACE) && builder.rawLookup(1) == PhpTokenTypes.VARIABLE) {
        // A brace followed by a variable starts a full expression: the brace is eaten, any
        // expression is read, and the closing brace is matched. A "{" not followed by a variable
        // is handled by the else branch as an ordinary token.
        builder.advanceLexer();
        if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
          builder.error(PhpParserErrors.getExpressionExpectedMessage());
        }
        builder.match(PhpTokenTypes.chRBRACE);
      }
      else {
        // Any other token inside the string is skipped one at a time without a node of its own.
        builder.advanceLexer();
      }
    }
  }

  /**
   * function (...) use (...) [: type] {...}, or fn (...) [: type] => expr, both possibly static and
   * after attributes.
   */
  private static IElementType parseClosure(PhpPsiBuilder builder) {
    // The marker covers the attributes and "static", so either path below can undo them with
    // rollbackTo.
    PsiBuilder.Marker function = builder.mark();
    Attributes.parseAttributesList(builder);
    builder.compareAndEat(PhpTokenTypes.kwSTATIC);
    if (builder.compare(PhpTokenTypes.kwFUNCTION)) {
      // For "function" the scan is undone, so the functions package Function.parse reads the whole
      // closure from its first token, attributes and static included; CLOSURE is the type answered
      // to parse.
      function.rollbackTo();
      com.jetbrains.php.lang.parser.parsing.functions.Function.parse(builder);
      return PhpElementTypes.CLOSURE;
    }
    // Attributes or static not followed by fn or function: the rollback restores the position, so
    // nothing is consumed and EMPTY_INPUT is answered.
    if (!builder.compare(PhpTokenTypes.kwFN)) {
      function.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }
    builder.advanceLexer();
    // After fn come an optional reference mark, the parameter list in parentheses, an optional
    // return type, "=>" and one expression as the body. The FUNCTION node spans from the
    // attributes to the body, while CLOSURE is the type answered to the caller.
    IsReference.parse(builder);
    builder.match(PhpTokenTypes.chLPAREN);
    ParameterList.parse(builder, true);
    builder.match(PhpTokenTypes.chRPAREN);
    com.jetbrains.php.lang.parser.parsing.functions.Function.parseReturnType(builder);
    builder.match(PhpTokenTypes.opHASH_ARRAY);
    if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
      builder.error(PhpParserErrors.getExpressionExpectedMessage());
    }
    function.done(PhpStubElementTypes.FUNCTION);
    return PhpElementTypes.CLOSURE;
  }
}
