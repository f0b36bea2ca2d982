/*
 * Recursive-descent parser for Smarty tag expressions over a PsiBuilder, calling
 * SmartyTagsParser.parseModifiers after each operand. parseExpression handles the ternary and
 * passes the rest to parseBinary, which recurses through BINARY_LEVELS from loosest to tightest.
 * The tightest level is parseUnary, which wraps prefix and postfix operators around parseVariable.
 * Nodes are built with markers that are completed, dropped or rolled back. Assignment forms are
 * tried under a marker and rolled back to be parsed as a plain expression when no "=" follows.
 * Errors are recorded in place and parsing goes on, so a method can return true after reporting a
 * missing part.
 */
package com.jetbrains.smarty.lang.parser;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.smarty.SmartyBundle;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.psi.SmartyCompositeElementTypes;

/**
 * Expressions inside Smarty tags. A variable "$a.b@c[d]->e" is a chain of nested REFERENCE nodes
 * after the "$" (the innermost holds the first name, each ".name", "@name", "[index]" and "->name"
 * wraps the one before), "#name#" holds a CONFIG_VARIABLE_REFERENCE, "name(args)" is a
 * FUNCTION_CALL, and operators build BINARY_EXPRESSION and UNARY_EXPRESSION nodes by the
 * precedence of the operator sets in SmartyTokenTypes. Modifiers ("|name:arg") may follow any
 * operand. Literals stay plain tokens of the node around them. Each parse method returns whether
 * it consumed anything.
 */
public final class SmartyExpressionParser {
  /**
   * The even/odd tests without "by" take no right operand, so they are taken out of the binary set
   * and parsed as postfix tests in parseUnary.
   */
  private static final TokenSet RELATIONAL =
    TokenSet.andNot(SmartyTokenTypes.RELATIONAL_OPERATIONS, TokenSet.create(SmartyTokenTypes.IS_EVEN, SmartyTokenTypes.IS_NOT_EVEN,
                                                                            SmartyTokenTypes.IS_ODD, SmartyTokenTypes.IS_NOT_ODD));
  private static final TokenSet POSTFIX_TESTS = TokenSet.create(SmartyTokenTypes.IS_EVEN, SmartyTokenTypes.IS_NOT_EVEN,
                                                                SmartyTokenTypes.IS_ODD, SmartyTokenTypes.IS_NOT_ODD);
  /** Binary levels, loosest first; OR ("|") is left to the modifiers. */
  private static final TokenSet[] BINARY_LEVELS = {
    TokenSet.create(SmartyTokenTypes.OR_OR, SmartyTokenTypes.OR_KEYWORD, SmartyTokenTypes.XOR_KEYWORD),
    TokenSet.create(SmartyTokenTypes.AND_AND, SmartyTokenTypes.AND_KEYWORD),
    TokenSet.create(SmartyTokenTypes.XOR, SmartyTokenTypes.AND),
    RELATIONAL,
    SmartyTokenTypes.ADDITIVE_OPERATIONS,
    SmartyTokenTypes.MULTIPLICATIVE_OPERATIONS,
  };

  private SmartyExpressionParser() {
  }

  /** "variable = expression" (also "$a[] = ...") or an expression. */
  public static boolean parseExpressionOrAssignment(PsiBuilder builder) {
    // The mark spans the variable so it can be rolled back. "$a + 1" parses $a, finds no "=",
    // rolls back and is parsed again as an expression.
    PsiBuilder.Marker mark = builder.mark();
    if (builder.getTokenType() == SmartyTokenTypes.DOLLAR && parseVariable(builder)) {
      // parseReference stops at "[" followed by "]", so both brackets of "$a[]" are consumed here
      // as part of the target.
      if (builder.getTokenType() == SmartyTokenTypes.L_BRACKET && builder.lookAhead(1) == SmartyTokenTypes.R_BRACKET) {
        builder.advanceLexer();
        builder.advanceLexer();
      }
      if (builder.getTokenType() == SmartyTokenTypes.EQ) {
        // No assignment node is built. Dropping the mark leaves target, "=" and value as children
        // of the caller's node. An array literal is tried before an expression on the right.
        mark.drop();
        builder.advanceLexer();
        if (!parseArrayDefinition(builder) && !parseExpression(builder)) {
          builder.error(SmartyBundle.message("parsing.error.expression.expected"));
        }
        return true;
      }
    }
    mark.rollbackTo();
    return parseExpression(builder);
  }

  /** "$name = expression", the name a DEFINITION (a loop variable); false, consuming nothing, for any other form. */
  public static boolean parseDefinitionAndAssignment(PsiBuilder builder) {
    PsiBuilder.Marker mark = builder.mark();
    // rollbackTo also discards any error parseVariableDefinition recorded, so a form that doesn't
    // match leaves nothing behind.
    if (parseVariableDefinition(builder) && builder.getTokenType() == SmartyTokenTypes.EQ) {
      mark.drop();
      builder.advanceLexer();
      if (!parseExpression(builder)) builder.error(SmartyBundle.message("parsing.error.expression.expected"));
      return true;
    }
    mark.rollbackTo();
    return false;
  }

  /** "$name" with the name a DEFINITION. */
  public static boolean parseVariableDefinition(PsiBuilder builder) {
    // Without "$", nothing is consumed and false is returned. A "$" with no name after it is
    // consumed and returns true with an error. DEFINITION wraps only the name token.
    if (builder.getTokenType() != SmartyTokenTypes.DOLLAR) {
      builder.error(SmartyBundle.message("parsing.error.identifier.expected"));
      return false;
    }
    builder.advanceLexer();
    if (builder.getTokenType() != SmartyTokenTypes.IDENTIFIER) {
      builder.error(SmartyBundle.message("parsing.error.identifier.expected"));
      return true;
    }
    PsiBuilder.Marker definition = builder.mark();
    builder.advanceLexer();
    definition.done(SmartyCompositeElementTypes.DEFINITION);
    return true;
  }

  public static boolean parseExpression(PsiBuilder builder) {
    PsiBuilder.Marker mark = builder.mark();
    if (!parseBinary(builder, 0)) {
      mark.drop();
      return false;
    }
    // ":" is lexed as DOT_DOT, so "c ? a : b" is one BINARY_EXPRESSION over all three parts. Both
    // branches are full expressions, so "a ? b ? c : d : e" nests in the middle branch. A missing
    // ":" is reported, but the node is still made.
    if (builder.getTokenType() == SmartyTokenTypes.QUESTION) {
      builder.advanceLexer();
      if (!parseExpression(builder)) builder.error(SmartyBundle.message("parsing.error.expression.expected"));
      if (builder.getTokenType() == SmartyTokenTypes.DOT_DOT) {
        builder.advanceLexer();
        if (!parseExpression(builder)) builder.error(SmartyBundle.message("parsing.error.expression.expected"));
      }
      else {
        builder.error(SmartyBundle.message("parsing.error.incomplete.expression"));
      }
      mark.done(SmartyCompositeElementTypes.BINARY_EXPRESSION);
    }
    else {
      mark.drop();
    }
    return true;
  }

  private static boolean parseBinary(PsiBuilder builder, int level) {
    // Level 0 (||, or, xor) down to level 5 (multiplicative). Past the last level the operand
    // itself is parsed.
    if (level == BINARY_LEVELS.length) return parseUnary(builder);
    PsiBuilder.Marker left = builder.mark();
    if (!parseBinary(builder, level + 1)) {
      left.drop();
      return false;
    }
    // Left-associative: each finished node is preceded by a new marker that becomes the left side
    // of the next operator. In "$a || $b || $c" the first pass closes BINARY($a || $b) and the
    // second wraps it into BINARY(BINARY($a || $b) || $c). The last, unused marker is dropped.
    while (BINARY_LEVELS[level].contains(builder.getTokenType())) {
      builder.advanceLexer();
      // A missing right operand is reported and the node still closed, so "$a ||" yields a
      // BINARY_EXPRESSION with an error.
      if (!parseBinary(builder, level + 1)) builder.error(SmartyBundle.message("parsing.error.expression.expected"));
      left.done(SmartyCompositeElementTypes.BINARY_EXPRESSION);
      left = left.precede();
    }
    left.drop();
    return true;
  }

  private static boolean parseUnary(PsiBuilder builder) {
    IElementType type = builder.getTokenType();
    // A prefix takes a unary operand, not a binary one, so "-$a * $b" parses as (-$a) * $b.
    // Repeated prefixes nest.
    if (SmartyTokenTypes.PREFIX_OPERATIONS.contains(type) || type == SmartyTokenTypes.SUB) {
      PsiBuilder.Marker unary = builder.mark();
      builder.advanceLexer();
      if (!parseUnary(builder)) builder.error(SmartyBundle.message("parsing.error.expression.expected"));
      unary.done(SmartyCompositeElementTypes.UNARY_EXPRESSION);
      return true;
    }
    PsiBuilder.Marker operand = builder.mark();
    if (!parseVariable(builder)) {
      operand.drop();
      return false;
    }
    // Postfix tests and ++/-- wrap the operand one at a time, so "$i++" becomes
    // UNARY_EXPRESSION($i ++). For "-$i++" this happens inside the prefix's recursive call, giving
    // UNARY(-, UNARY($i ++)).
    while (POSTFIX_TESTS.contains(builder.getTokenType()) || builder.getTokenType() == SmartyTokenTypes.PLUS_PLUS ||
           builder.getTokenType() == SmartyTokenTypes.MINUS_MINUS) {
      builder.advanceLexer();
      operand.done(SmartyCompositeElementTypes.UNARY_EXPRESSION);
      operand = operand.precede();
    }
    operand.drop();
    return true;
  }

  /**
   * One operand with the modifiers after it: a variable, a config variable, a literal, a function
   * or static call, a parenthesized expression or an array.
   */
  public static boolean parseVariable(PsiBuilder builder) {
    if (!parseOperand(builder)) return false;
    // Modifiers are read right after each operand, before any binary operator is seen. So in "$a +
    // $b|m" they are consumed while parsing $b.
    SmartyTagsParser.parseModifiers(builder);
    return true;
  }

  private static boolean parseOperand(PsiBuilder builder) {
    IElementType type = builder.getTokenType();
    // After "$" an operand counts as parsed even when no name follows, because parseReference
    // records the error.
    if (type == SmartyTokenTypes.DOLLAR) {
      builder.advanceLexer();
      parseReference(builder);
      return true;
    }
    if (type == SmartyTokenTypes.SHARP) {
      builder.advanceLexer();
      PsiBuilder.Marker reference = builder.mark();
      if (builder.getTokenType() == SmartyTokenTypes.IDENTIFIER) builder.advanceLexer();
      else builder.error(SmartyBundle.message("parsing.error.identifier.expected"));
      reference.done(SmartyCompositeElementTypes.CONFIG_VARIABLE_REFERENCE);
      // The closing "#" is consumed when present. The reference node covers only the name.
      if (builder.getTokenType() == SmartyTokenTypes.SHARP) builder.advanceLexer();
      return true;
    }
    if (type == SmartyTokenTypes.NUMERIC_LITERAL || type == SmartyTokenTypes.BOOLEAN_VALUE) {
      builder.advanceLexer();
      return true;
    }
    // The content token is optional, so '' parses as just two quotes.
    if (type == SmartyTokenTypes.SINGLE_QUOTE) {
      builder.advanceLexer();
      if (builder.getTokenType() == SmartyTokenTypes.STRING_LITERAL) builder.advanceLexer();
      if (builder.getTokenType() == SmartyTokenTypes.SINGLE_QUOTE) builder.advanceLexer();
      else builder.error(SmartyBundle.message("parsing.error.incomplete.expression"));
      return true;
    }
    if (type == SmartyTokenTypes.DOUBLE_QUOTE) {
      return parseDoubleQuotedString(builder);
    }
    if (type == SmartyTokenTypes.L_PAR) {
      builder.advanceLexer();
      // Parentheses allow an assignment inside and make no node of their own.
      if (!parseExpressionOrAssignment(builder)) builder.error(SmartyBundle.message("parsing.error.expression.expected"));
      expect(builder, SmartyTokenTypes.R_PAR);
      return true;
    }
    if (type == SmartyTokenTypes.L_BRACKET) {
      return parseArrayDefinition(builder);
    }
    // A bare name stays a plain token. "::" (with an optional "$") or an argument list makes the
    // whole a FUNCTION_CALL, as in "Foo::bar(1)" or "Foo::$x".
    if (type == SmartyTokenTypes.IDENTIFIER) {
      PsiBuilder.Marker call = builder.mark();
      builder.advanceLexer();
      boolean isCall = false;
      if (builder.getTokenType() == SmartyTokenTypes.COLON_COLON) {
        builder.advanceLexer();
        if (builder.getTokenType() == SmartyTokenTypes.DOLLAR) builder.advanceLexer();
        if (builder.getTokenType() == SmartyTokenTypes.IDENTIFIER) builder.advanceLexer();
        else builder.error(SmartyBundle.message("parsing.error.identifier.expected"));
        isCall = true;
      }
      if (builder.getTokenType() == SmartyTokenTypes.L_PAR) {
        parseArguments(builder);
        isCall = true;
      }
      if (isCall) call.done(SmartyCompositeElementTypes.FUNCTION_CALL);
      else call.drop();
      return true;
    }
    // False only when the token starts no operand, and then nothing has been consumed.
    return false;
  }

  /** The names after "$": each ".name", "@name", "[index]", "->name" and "(args)" wraps what came before. */
  private static void parseReference(PsiBuilder builder) {
    // The innermost REFERENCE is made first, and each suffix then precedes the finished node.
    // "$a.b[0]" becomes REFERENCE(REFERENCE(REFERENCE(a) . b) [ 0 ]).
    PsiBuilder.Marker reference = builder.mark();
    if (builder.getTokenType() == SmartyTokenTypes.IDENTIFIER) {
      builder.advanceLexer();
    }
    else {
      builder.error(SmartyBundle.message("parsing.error.identifier.expected"));
    }
    reference.done(SmartyCompositeElementTypes.REFERENCE);
    while (true) {
      IElementType type = builder.getTokenType();
      if (type == SmartyTokenTypes.DOT || type == SmartyTokenTypes.SILENCE || type == SmartyTokenTypes.ARROW) {
        reference = reference.precede();
        builder.advanceLexer();
        if (builder.getTokenType() == SmartyTokenTypes.IDENTIFIER || builder.getTokenType() == SmartyTokenTypes.NUMERIC_LITERAL) {
          builder.advanceLexer();
        }
        else if (builder.getTokenType() == SmartyTokenTypes.DOLLAR) {
          builder.advanceLexer();
          parseReference(builder);
        }
        else {
          builder.error(SmartyBundle.message("parsing.error.identifier.expected"));
        }
        reference.done(SmartyCompositeElementTypes.REFERENCE);
      }
      else if (type == SmartyTokenTypes.L_BRACKET && builder.lookAhead(1) != SmartyTokenTypes.R_BRACKET) {
        reference = reference.precede();
        builder.advanceLexer();
        if (!parseExpression(builder)) builder.error(SmartyBundle.message("parsing.error.expression.expected"));
        expect(builder, SmartyTokenTypes.R_BRACKET);
        reference.done(SmartyCompositeElementTypes.REFERENCE);
      }
      else if (type == SmartyTokenTypes.L_PAR) {
        // An argument list turns the reference so far into a FUNCTION_CALL, as in "$obj->m(1)",
        // and further suffixes can follow it.
        reference = reference.precede();
        parseArguments(builder);
        reference.done(SmartyCompositeElementTypes.FUNCTION_CALL);
      }
      else {
        return;
      }
    }
  }

  private static void parseArguments(PsiBuilder builder) {
    // The current token must be "(", which is skipped without a check. ARGUMENT_LIST spans only
    // what lies between the parentheses, so "()" gives an empty list.
    builder.advanceLexer();
    PsiBuilder.Marker arguments = builder.mark();
    if (builder.getTokenType() != SmartyTokenTypes.R_PAR) {
      do {
        // Each pass skips one comma before the argument. A failed argument is reported and ends
        // the list.
        if (builder.getTokenType() == SmartyTokenTypes.COMMA) builder.advanceLexer();
        if (!parseExpressionOrAssignment(builder)) {
          builder.error(SmartyBundle.message("parsing.error.expression.expected"));
          break;
        }
      }
      while (builder.getTokenType() == SmartyTokenTypes.COMMA);
    }
    arguments.done(SmartyCompositeElementTypes.ARGUMENT_LIST);
    expect(builder, SmartyTokenTypes.R_PAR);
  }

  /** "[a, 'k' => b, ...]"; false, consuming nothing, when no "[" is here. */
  public static boolean parseArrayDefinition(PsiBuilder builder) {
    if (builder.getTokenType() != SmartyTokenTypes.L_BRACKET) return false;
    builder.advanceLexer();
    // Entries are "value" or "key => value". The loop also stops at TAG_END or the end of input,
    // so an unclosed "[" reports the missing "]" without consuming the tag end. In "[1, 2,]" the
    // trailing comma is consumed and the loop ends at "]".
    while (!builder.eof() && builder.getTokenType() != SmartyTokenTypes.R_BRACKET && builder.getTokenType() != SmartyTokenTypes.TAG_END) {
      if (!parseExpression(builder)) {
        builder.error(SmartyBundle.message("parsing.error.expression.expected"));
        break;
      }
      if (builder.getTokenType() == SmartyTokenTypes.ARRAY_ASSIGNMENT) {
        builder.advanceLexer();
        if (!parseExpression(builder)) builder.error(SmartyBundle.message("parsing.error.expression.expected"));
      }
      if (builder.getTokenType() != SmartyTokenTypes.COMMA) break;
      builder.advanceLexer();
    }
    expect(builder, SmartyTokenTypes.R_BRACKET);
    // True whenever "[" was present, even if "]" was missing.
    return true;
  }

  /** A double-quoted string with the variables and `expressions` in it; false when no '"' is here. */
  public static boolean parseDoubleQuotedString(PsiBuilder builder) {
    if (builder.getTokenType() != SmartyTokenTypes.DOUBLE_QUOTE) return false;
    builder.advanceLexer();
    // The lexer gives string content, "$" followed by one name, and backquoted expressions. Any
    // other token ends the loop, and no node is built for the string itself.
    while (!builder.eof() && builder.getTokenType() != SmartyTokenTypes.DOUBLE_QUOTE) {
      IElementType type = builder.getTokenType();
      if (type == SmartyTokenTypes.DOLLAR) {
        builder.advanceLexer();
        parseReference(builder);
      }
      else if (type == SmartyTokenTypes.BACK_QUOTE) {
        builder.advanceLexer();
        if (!parseExpression(builder)) builder.error(SmartyBundle.message("parsing.error.expression.expected"));
        expect(builder, SmartyTokenTypes.BACK_QUOTE);
      }
      else if (type == SmartyTokenTypes.STRING_LITERAL) {
        builder.advanceLexer();
      }
      else {
        break;
      }
    }
    // A missing closing quote is reported, but the string still counts as parsed.
    if (builder.getTokenType() == SmartyTokenTypes.DOUBLE_QUOTE) builder.advanceLexer();
    else builder.error(SmartyBundle.message("parsing.error.incomplete.expression"));
    return true;
  }

  private static void expect(PsiBuilder builder, IElementType type) {
    // On a mismatch the token is left in place, so the caller goes on from it.
    if (builder.getTokenType() == type) builder.advanceLexer();
    else builder.error(SmartyBundle.message("parsing.error.incomplete.expression"));
  }
}
