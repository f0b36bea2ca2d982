/*
 * Parses the unary level of an expression. parse reads one operand through parseUnary and, when
 * "instanceof" follows, wraps that operand and the class side in one INSTANCEOF_EXPRESSION node.
 * parseUnary eats at most one prefix operator and reads the operand after it through
 * LogicalNotExpression.parse. It sends print to PrintExpression, and otherwise reads a
 * PrimaryExpression with an optional trailing ++ or --. Each marker is opened before the operand
 * and then either closed around it or dropped, so a bare operand keeps the node its own parser
 * made.
 */
package com.jetbrains.php.lang.parser.parsing.expressions;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.classes.ClassReference;
import com.jetbrains.php.lang.parser.parsing.expressions.logical.LogicalNotExpression;

/**
 * The unary level: "x instanceof Class", and the prefix operators (-, +, ~, casts, @, ++, --,
 * clone, print) and the postfix ++ and -- on an operand.
 */
public final class InstanceofExpression {
  /**
   * Minus, plus and bitwise not share one node type: a leading one of them closes as
   * INFIX_EXPRESSION.
   */
  private static final TokenSet SIGNS = TokenSet.create(PhpTokenTypes.opMINUS, PhpTokenTypes.opPLUS, PhpTokenTypes.opBIT_NOT);
  /**
   * ++ and -- as a prefix give INFIX_WRITE_EXPRESSION; after a non-empty primary operand they give
   * POSTFIX_EXPRESSION.
   */
  private static final TokenSet INCREMENTS = TokenSet.create(PhpTokenTypes.opINCREMENT, PhpTokenTypes.opDECREMENT);

  private InstanceofExpression() {
  }

  public static IElementType parse(PhpPsiBuilder builder) {
    // Opened before the left operand, so the instanceof node can start where that operand starts
    // and enclose it.
    PsiBuilder.Marker instanceOf = builder.mark();
    IElementType result = parseUnary(builder);
    if (result != PhpElementTypes.EMPTY_INPUT && builder.compareAndEat(PhpTokenTypes.kwINSTANCEOF)) {
      // The class side is first read as a class reference, and a unary operand is tried only when
      // that finds nothing, as in "$a instanceof $name". The error is reported only if both are
      // empty, and the node is closed either way.
      if (ClassReference.parse(builder) == PhpElementTypes.EMPTY_INPUT && parseUnary(builder) == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.expected(PhpTokenTypes.IDENTIFIER));
      }
      instanceOf.done(PhpElementTypes.INSTANCEOF_EXPRESSION);
      return PhpElementTypes.INSTANCEOF_EXPRESSION;
    }
    instanceOf.drop();
    return result;
  }

  private static IElementType parseUnary(PhpPsiBuilder builder) {
    PsiBuilder.Marker unary = builder.mark();
    IElementType type = null;
    // The first prefix operator that matches is eaten and fixes the node type; for example "(int)
    // $x" gives CAST_EXPRESSION and "++$i" gives INFIX_WRITE_EXPRESSION.
    if (builder.compareAndEat(SIGNS)) {
      type = PhpElementTypes.INFIX_EXPRESSION;
    }
    else if (builder.compareAndEat(PhpTokenTypes.tsCAST_OPS)) {
      type = PhpElementTypes.CAST_EXPRESSION;
    }
    else if (builder.compareAndEat(PhpTokenTypes.opSILENCE)) {
      type = PhpElementTypes.SILENCE_EXPRESSION;
    }
    else if (builder.compareAndEat(INCREMENTS)) {
      type = PhpElementTypes.INFIX_WRITE_EXPRESSION;
    }
    else if (builder.compareAndEat(PhpTokenTypes.kwCLONE)) {
      type = PhpElementTypes.CLONE_EXPRESSION;
    }
    // Once a prefix operator is eaten, the node is closed with its type even when the operand is
    // missing, so the operator still has its own node.
    if (type != null) {
      // the operand of a prefix operator may itself start with "!" or another prefix operator
      if (LogicalNotExpression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.getExpressionExpectedMessage());
      }
      unary.done(type);
      return type;
    }
    if (builder.compare(PhpTokenTypes.kwPRINT)) {
      // The marker is dropped here because PrintExpression is given the print keyword and its
      // whole result.
      unary.drop();
      return PrintExpression.parse(builder);
    }
    IElementType result = PrimaryExpression.parse(builder);
    // Only one postfix operator is eaten: "$i++" becomes a POSTFIX_EXPRESSION around the primary,
    // and an empty primary never takes one.
    if (result != PhpElementTypes.EMPTY_INPUT && builder.compareAndEat(INCREMENTS)) {
      unary.done(PhpElementTypes.POSTFIX_EXPRESSION);
      return PhpElementTypes.POSTFIX_EXPRESSION;
    }
    unary.drop();
    return result;
  }
}
