package com.jetbrains.php.lang.parser.parsing.expressions;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.BinaryExpressionParsingHelper;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.calls.Variable;
import com.jetbrains.php.lang.parser.parsing.expressions.bit.BitOrExpression;
import com.jetbrains.php.lang.parser.parsing.functions.IsReference;

/**
 * The assignment level: assignments, and below them the conditional operators (?:, ??) and the
 * short circuit || and &&. Assignments group to the right, so the right side of one is parsed
 * again at this level.
 */
public final class AssignmentExpression {
  private static final TokenSet SELF_ASSIGNMENT_OPS = TokenSet.andNot(PhpTokenTypes.tsASGN_OPS, TokenSet.create(PhpTokenTypes.opASGN));
  private static final TokenSet OR_OPS = TokenSet.create(PhpTokenTypes.opOR);
  private static final TokenSet AND_OPS = TokenSet.create(PhpTokenTypes.opAND);

  private AssignmentExpression() {
  }

  public static IElementType parse(PhpPsiBuilder builder) {
    IElementType result = parseWithoutPriority(builder);
    if (result != PhpElementTypes.EMPTY_INPUT) {
      return result;
    }
    return parseTernary(builder);
  }

  /**
   * An assignment to a variable, a member, an index or a list: $a = e, $a .= e, $a = &$b,
   * list($a, $b) = e, [$a, $b] = e. When no assignment operator follows the left side, everything
   * is given back and EMPTY_INPUT answered.
   */
  public static IElementType parseWithoutPriority(PhpPsiBuilder builder) {
    if (!mayBeAssignment(builder)) {
      return PhpElementTypes.EMPTY_INPUT;
    }
    PsiBuilder.Marker assignment = builder.mark();
    if (builder.compare(PhpTokenTypes.kwLIST) || builder.compare(PhpTokenTypes.chLBRACKET)) {
      parseListTarget(builder);
      if (!builder.compareAndEat(PhpTokenTypes.opASGN)) {
        assignment.rollbackTo();
        return PhpElementTypes.EMPTY_INPUT;
      }
      parseRightSide(builder);
      assignment.done(PhpElementTypes.MULTIASSIGNMENT_EXPRESSION);
      return PhpElementTypes.MULTIASSIGNMENT_EXPRESSION;
    }

    PsiBuilder.Marker variable = builder.mark();
    IElementType left = Variable.parse(builder);
    if (left == PhpElementTypes.EMPTY_INPUT) {
      variable.drop();
      assignment.drop();
      return left;
    }
    variable.done(left);
    IElementType type;
    if (builder.compareAndEat(PhpTokenTypes.opASGN)) {
      IsReference.parse(builder);
      type = PhpElementTypes.ASSIGNMENT_EXPRESSION;
    }
    else if (builder.compareAndEat(SELF_ASSIGNMENT_OPS)) {
      type = PhpElementTypes.SELF_ASSIGNMENT_EXPRESSION;
    }
    else {
      assignment.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }
    parseRightSide(builder);
    assignment.done(type);
    return type;
  }

  private static void parseRightSide(PhpPsiBuilder builder) {
    if (parse(builder) == PhpElementTypes.EMPTY_INPUT) {
      builder.error(PhpParserErrors.getExpressionExpectedMessage());
    }
  }

  /**
   * A target of a multiple assignment: list(...), whose tokens stand in the node around it, or
   * [...] as an ARRAY_CREATION_EXPRESSION; or a writable operand. Answers whether it was a list.
   */
  private static boolean parseListTarget(PhpPsiBuilder builder) {
    if (builder.compare(PhpTokenTypes.kwLIST) || builder.compare(PhpTokenTypes.chLBRACKET)) {
      boolean longSyntax = builder.compare(PhpTokenTypes.kwLIST);
      PsiBuilder.Marker array = longSyntax ? null : builder.mark();
      builder.advanceLexer();
      if (longSyntax) {
        builder.match(PhpTokenTypes.chLPAREN);
      }
      parseListItems(builder, !longSyntax);
      builder.match(longSyntax ? PhpTokenTypes.chRPAREN : PhpTokenTypes.chRBRACKET);
      if (array != null) {
        array.done(PhpElementTypes.ARRAY_CREATION_EXPRESSION);
      }
      return true;
    }
    IsReference.parse(builder);
    if (BitOrExpression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
      builder.error(PhpParserErrors.expected(PhpTokenTypes.VARIABLE));
    }
    return false;
  }

  /**
   * The items of a multiple assignment's list, as MultiassignmentExpressionImpl reads them: a keyed
   * item is a HASH_ARRAY_ELEMENT of ARRAY_KEY and ARRAY_VALUE; any other item of [...] and a nested
   * list in list(...) is an ARRAY_VALUE; a plain target of list(...) stands as it is. Empty items
   * are allowed.
   */
  private static void parseListItems(PhpPsiBuilder builder, boolean shortSyntax) {
    do {
      if (builder.compare(PhpTokenTypes.opCOMMA) || builder.compare(PhpTokenTypes.chRPAREN) || builder.compare(PhpTokenTypes.chRBRACKET)) {
        continue;
      }
      PsiBuilder.Marker element = builder.mark();
      PsiBuilder.Marker value = builder.mark();
      boolean nested = parseListTarget(builder);
      if (builder.compare(PhpTokenTypes.opHASH_ARRAY)) {
        value.done(PhpElementTypes.ARRAY_KEY);
        builder.advanceLexer();
        value = builder.mark();
        parseListTarget(builder);
        value.done(PhpElementTypes.ARRAY_VALUE);
        element.done(PhpElementTypes.HASH_ARRAY_ELEMENT);
        continue;
      }
      if (shortSyntax || nested) {
        value.done(PhpElementTypes.ARRAY_VALUE);
      }
      else {
        value.drop();
      }
      element.drop();
    }
    while (builder.compareAndEat(PhpTokenTypes.opCOMMA));
  }

  /**
   * The items of list(...) or [...] after "as" in foreach, whose tokens stand in the FOREACH node:
   * each a writable operand or a nested list, optionally keyed with "=>"; empty items are allowed.
   */
  public static void parseAssignmentList(PhpPsiBuilder builder) {
    do {
      if (builder.compare(PhpTokenTypes.opCOMMA) || builder.compare(PhpTokenTypes.chRPAREN) || builder.compare(PhpTokenTypes.chRBRACKET)) {
        continue;
      }
      parseAssignmentListItem(builder);
      if (builder.compareAndEat(PhpTokenTypes.opHASH_ARRAY)) {
        parseAssignmentListItem(builder);
      }
    }
    while (builder.compareAndEat(PhpTokenTypes.opCOMMA));
  }

  private static void parseAssignmentListItem(PhpPsiBuilder builder) {
    if (builder.compare(PhpTokenTypes.kwLIST) || builder.compare(PhpTokenTypes.chLBRACKET)) {
      boolean longSyntax = builder.compareAndEat(PhpTokenTypes.kwLIST);
      if (longSyntax) {
        builder.match(PhpTokenTypes.chLPAREN);
      }
      else {
        builder.advanceLexer();
      }
      parseAssignmentList(builder);
      builder.match(longSyntax ? PhpTokenTypes.chRPAREN : PhpTokenTypes.chRBRACKET);
      return;
    }
    IsReference.parse(builder);
    if (BitOrExpression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
      builder.error(PhpParserErrors.expected(PhpTokenTypes.VARIABLE));
    }
  }

  /** cond ? a : b, cond ?: b, and a ?? b below them. */
  private static IElementType parseTernary(PhpPsiBuilder builder) {
    PsiBuilder.Marker ternary = builder.mark();
    IElementType result = parseCoalesce(builder);
    if (result == PhpElementTypes.EMPTY_INPUT) {
      ternary.drop();
      return result;
    }
    while (builder.compare(PhpTokenTypes.opQUEST)) {
      builder.advanceLexer();
      if (!builder.compare(PhpTokenTypes.opCOLON)) {
        if (parse(builder) == PhpElementTypes.EMPTY_INPUT) {
          builder.error(PhpParserErrors.getExpressionExpectedMessage());
        }
      }
      builder.match(PhpTokenTypes.opCOLON);
      if (parse(builder) == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.getExpressionExpectedMessage());
      }
      ternary.done(PhpElementTypes.TERNARY_EXPRESSION);
      ternary = ternary.precede();
      result = PhpElementTypes.TERNARY_EXPRESSION;
    }
    ternary.drop();
    return result;
  }

  /** a ?? b ?? c groups to the right. */
  private static IElementType parseCoalesce(PhpPsiBuilder builder) {
    PsiBuilder.Marker coalesce = builder.mark();
    IElementType result = parseOr(builder);
    if (result != PhpElementTypes.EMPTY_INPUT && builder.compareAndEat(PhpTokenTypes.opCOALESCE)) {
      if (parseCoalesceRightSide(builder) == PhpElementTypes.EMPTY_INPUT) {
        builder.error(PhpParserErrors.getExpressionExpectedMessage());
      }
      coalesce.done(PhpElementTypes.COALESCE_EXPRESSION);
      return PhpElementTypes.COALESCE_EXPRESSION;
    }
    coalesce.drop();
    return result;
  }

  private static IElementType parseCoalesceRightSide(PhpPsiBuilder builder) {
    IElementType result = parseWithoutPriority(builder);
    return result != PhpElementTypes.EMPTY_INPUT ? result : parseCoalesce(builder);
  }

  private static IElementType parseOr(PhpPsiBuilder builder) {
    return BinaryExpressionParsingHelper.parseLeftAssociativeBinary(builder, OR_OPS, PhpElementTypes.LOGICAL_EXPRESSION,
                                                                    AssignmentExpression::parseAnd,
                                                                    b -> parseOperandOrAssignment(b, AssignmentExpression::parseAnd));
  }

  private static IElementType parseAnd(PhpPsiBuilder builder) {
    return BinaryExpressionParsingHelper.parseLeftAssociativeBinary(builder, AND_OPS, PhpElementTypes.LOGICAL_EXPRESSION,
                                                                    BitOrExpression::parse,
                                                                    b -> parseOperandOrAssignment(b, BitOrExpression::parse));
  }

  /** A right operand, which may be an assignment (as in $a && $b = 1), else one of the operand's level; a missing one is reported. */
  public static IElementType parseOperandOrAssignment(PhpPsiBuilder builder, java.util.function.Function<PhpPsiBuilder, IElementType> operand) {
    IElementType result = parseWithoutPriority(builder);
    result = result != PhpElementTypes.EMPTY_INPUT ? result : operand.apply(builder);
    if (result == PhpElementTypes.EMPTY_INPUT) {
      builder.error(PhpParserErrors.getExpressionExpectedMessage());
    }
    return result;
  }

  private static final TokenSet OPENING = TokenSet.create(PhpTokenTypes.chLPAREN, PhpTokenTypes.chLBRACKET, PhpTokenTypes.chLBRACE,
                                                          PhpTokenTypes.DOLLAR_LBRACE);
  private static final TokenSet CLOSING = TokenSet.create(PhpTokenTypes.chRPAREN, PhpTokenTypes.chRBRACKET, PhpTokenTypes.chRBRACE);
  private static final TokenSet CHAIN = TokenSet.create(PhpTokenTypes.VARIABLE, PhpTokenTypes.IDENTIFIER, PhpTokenTypes.DOLLAR,
                                                        PhpTokenTypes.NAMESPACE_RESOLUTION, PhpTokenTypes.kwNAMESPACE,
                                                        PhpTokenTypes.kwSTATIC, PhpTokenTypes.kwLIST, PhpTokenTypes.ARROW,
                                                        PhpTokenTypes.SCOPE_RESOLUTION);

  /**
   * Whether an assignment operator follows the variable, member, index or list that starts here: a scan
   * of the raw tokens over the chain (brackets skipped whole), so that no parse is tried and undone
   * where no assignment can be. Without it each operand would be parsed again at every level that tries
   * an assignment first.
   */
  private static boolean mayBeAssignment(PhpPsiBuilder builder) {
    int depth = 0;
    IElementType previous = null;
    for (int i = 0; ; i++) {
      IElementType type = builder.rawLookup(i);
      if (type == null) return false;
      if (type == PhpTokenTypes.WHITE_SPACE || PhpElementTypes.tsCOMMENTS.contains(type)) continue;
      if (OPENING.contains(type)) {
        depth++;
      }
      else if (CLOSING.contains(type)) {
        if (depth == 0) return false;
        depth--;
      }
      else if (depth == 0) {
        boolean member = previous == PhpTokenTypes.ARROW || previous == PhpTokenTypes.SCOPE_RESOLUTION;
        if (type == PhpTokenTypes.opQUEST && builder.rawLookup(i + 1) == PhpTokenTypes.ARROW) {
          // ?-> of a null safe member access
        }
        else if (!CHAIN.contains(type) && !(member && (PhpTokenTypes.tsKEYWORDS.contains(type) || type == PhpTokenTypes.kwCLASS))) {
          return i > 0 && PhpTokenTypes.tsASGN_OPS.contains(type);
        }
      }
      previous = type;
    }
  }
}
