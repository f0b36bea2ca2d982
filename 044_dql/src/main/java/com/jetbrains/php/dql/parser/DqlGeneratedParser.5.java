package com.jetbrains.php.dql.parser;
import com.intellij.lang.LightPsiParser;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilder.Marker;
import com.intellij.lang.PsiParser;

import static com.jetbrains.php.dql.DqlTypes.*;
import static com.jetbrains.php.dql.parser.DqlParserUtil.*;

public class DqlGeneratedParser implements PsiParser, LightPsiParser {

  // (LEFT OUTER? | INNER)? JOIN (JoinAssociationDeclaration | RangeVariableDeclaration) (WITH ConditionalExpression)?
  public static boolean JoinBody(PsiBuilder b, int l) {
    // Each nested rule is called with l + 1, and this guard stops parsing once that depth grows
    // too large on deeply nested input.
    if (!recursion_guard_(b, l, "JoinBody")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_JOIN_BODY, "<join body>");
    r = JoinBody_0(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_JOIN);
    r = r && JoinBody_2(b, l + 1);
    r = r && JoinBody_3(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // (LEFT OUTER? | INNER)?
  private static boolean JoinBody_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinBody_0")) return false;
    // The result is ignored and this always returns true, because the join kind is optional. A
    // failed attempt leaves the input where it started, since the inner section is dropped.
    JoinBody_0_0(b, l + 1);
    return true;
  }

  // LEFT OUTER? | INNER
  private static boolean JoinBody_0_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinBody_0_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // LEFT [OUTER] is tried first, so INNER is reached only when LEFT is absent. A lone OUTER
    // matches neither branch, and JOIN then fails on it.
    r = JoinBody_0_0_0(b, l + 1);
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_INNER);
    exit_section_(b, m, null, r);
    return r;
  }

  // LEFT OUTER?
  private static boolean JoinBody_0_0_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinBody_0_0_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_LEFT);
    r = r && JoinBody_0_0_0_1(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // OUTER?
  private static boolean JoinBody_0_0_0_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinBody_0_0_0_1")) return false;
    DqlParserUtil.consumeToken(b, DQL_OUTER);
    return true;
  }

  // JoinAssociationDeclaration | RangeVariableDeclaration
  private static boolean JoinBody_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinBody_2")) return false;
    boolean r;
    // This is an ordered choice. An association declaration wins whenever it matches, and
    // RangeVariableDeclaration is tried only after it fails.
    r = JoinAssociationDeclaration(b, l + 1);
    if (!r) r = RangeVariableDeclaration(b, l + 1);
    return r;
  }

  // (WITH ConditionalExpression)?
  private static boolean JoinBody_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinBody_3")) return false;
    // WITH plus its condition is optional as a unit. WITH followed by no valid condition is
    // dropped, and the join still succeeds without it.
    JoinBody_3_0(b, l + 1);
    return true;
  }

  // WITH ConditionalExpression
  private static boolean JoinBody_3_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinBody_3_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_WITH);
    r = r && ConditionalExpression(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // StringExpression NOT? LIKE StringPrimary (ESCAPE STRING)?
  public static boolean LikeExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "LikeExpression")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_LIKE_EXPRESSION, "<like expression>");
    r = StringExpression(b, l + 1);
    r = r && LikeExpression_1(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_LIKE);
    r = r && StringPrimary(b, l + 1);
    r = r && LikeExpression_4(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // NOT?
  private static boolean LikeExpression_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "LikeExpression_1")) return false;
    DqlParserUtil.consumeToken(b, DQL_NOT);
    return true;
  }

  // [ESCAPE STRING]
  private static boolean LikeExpression_4(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "LikeExpression_4")) return false;
    // ESCAPE and its STRING are optional as a pair, and the result is ignored. So "x LIKE 'a%'"
    // and "x LIKE 'a!%' ESCAPE '!'" both succeed.
    parseTokens(b, 0, DQL_ESCAPE, DQL_STRING);
    return true;
  }

  // STRING | CHAR | integer | FLOAT | BOOLEAN
  public static boolean Literal(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "Literal")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_LITERAL, "<literal>");
    r = DqlParserUtil.consumeToken(b, DQL_STRING);
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_CHAR);
    // integer is a rule here, not a token, so it gets the depth l + 1. It is tried after STRING
    // and CHAR and before FLOAT.
    if (!r) r = integer(b, l + 1);
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_FLOAT);
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_BOOLEAN);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // COLON identifier
  public static boolean NamedParameter(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NamedParameter")) return false;
    // This fast check on the leading token returns false before any marker is created. The same
    // pattern is used in every rule below that starts with a fixed token.
    if (!nextTokenIs(b, DQL_COLON)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_COLON);
    // Together with the colon this forms ":name". A colon that is not followed by an identifier
    // fails the whole parameter.
    r = r && identifier(b, l + 1);
    exit_section_(b, m, DQL_NAMED_PARAMETER, r);
    return r;
  }

  // ScalarExpression | LEFT_PAREN Subselect RIGHT_PAREN
  public static boolean NewObjectArg(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NewObjectArg")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_NEW_OBJECT_ARG, "<new object arg>");
    // A parenthesized subselect is tried only when ScalarExpression fails on the same input.
    r = ScalarExpression(b, l + 1);
    if (!r) r = NewObjectArg_1(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // ( Subselect )
  private static boolean NewObjectArg_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NewObjectArg_1")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_LEFT_PAREN);
    r = r && Subselect(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // NEW AbstractSchemaName LEFT_PAREN NewObjectArg (COMMA NewObjectArg)* RIGHT_PAREN
  public static boolean NewObjectExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NewObjectExpression")) return false;
    if (!nextTokenIs(b, DQL_NEW)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_NEW);
    r = r && AbstractSchemaName(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_LEFT_PAREN);
    r = r && NewObjectArg(b, l + 1);
    r = r && NewObjectExpression_4(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, DQL_NEW_OBJECT_EXPRESSION, r);
    return r;
  }

  // (COMMA NewObjectArg)*
  private static boolean NewObjectExpression_4(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NewObjectExpression_4")) return false;
    while (true) {
      int c = current_position_(b);
      if (!NewObjectExpression_4_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "NewObjectExpression_4", c)) break;
    }
    return true;
  }

  // COMMA NewObjectArg
  private static boolean NewObjectExpression_4_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NewObjectExpression_4_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_COMMA);
    r = r && NewObjectArg(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // SimpleArithmeticExpression | NULL
  public static boolean NewValue(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NewValue")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_NEW_VALUE, "<new value>");
    // NULL is tried only when no arithmetic expression matches.
    r = SimpleArithmeticExpression(b, l + 1);
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_NULL);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // (InputParameter | NullIfExpression | CoalesceExpression | AggregateExpression | FunctionDeclaration
  //  | SingleValuedPathExpression | IdentificationVariable | ResultVariable) IS NOT? NULL
  public static boolean NullComparisonExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NullComparisonExpression")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_NULL_COMPARISON_EXPRESSION, "<null comparison expression>");
    r = NullComparisonExpression_0(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_IS);
    r = r && NullComparisonExpression_2(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_NULL);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // InputParameter | NullIfExpression | CoalesceExpression | AggregateExpression | FunctionDeclaration
  //  | SingleValuedPathExpression | IdentificationVariable | ResultVariable
  private static boolean NullComparisonExpression_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NullComparisonExpression_0")) return false;
    boolean r;
    // This is an ordered choice, and the first alternative that matches wins. Because
    // IdentificationVariable comes before ResultVariable, a plain name that satisfies both is
    // parsed as an identification variable.
    r = InputParameter(b, l + 1);
    if (!r) r = NullIfExpression(b, l + 1);
    if (!r) r = CoalesceExpression(b, l + 1);
    if (!r) r = AggregateExpression(b, l + 1);
    if (!r) r = FunctionDeclaration(b, l + 1);
    if (!r) r = SingleValuedPathExpression(b, l + 1);
    if (!r) r = IdentificationVariable(b, l + 1);
    if (!r) r = ResultVariable(b, l + 1);
    return r;
  }

  // NOT?
  private static boolean NullComparisonExpression_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NullComparisonExpression_2")) return false;
    DqlParserUtil.consumeToken(b, DQL_NOT);
    return true;
  }

  // NULLIF LEFT_PAREN ScalarExpression COMMA ScalarExpression RIGHT_PAREN
  public static boolean NullIfExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NullIfExpression")) return false;
    if (!nextTokenIs(b, DQL_NULLIF)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // NULLIF and the opening parenthesis must appear together. With pin 0 nothing is committed, so
    // a failure here drops the whole section.
    r = DqlParserUtil.consumeTokens(b, 0, DQL_NULLIF, DQL_LEFT_PAREN);
    r = r && ScalarExpression(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_COMMA);
    r = r && ScalarExpression(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, DQL_NULL_IF_EXPRESSION, r);
    return r;
  }

  // ORDER BY OrderByItem (COMMA OrderByItem)*
  public static boolean OrderByClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "OrderByClause")) return false;
    if (!nextTokenIs(b, DQL_ORDER)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, 0, DQL_ORDER_BY_CLAUSE, null);
    // The 1 pins the section after the first token. That decision is captured in p just below and
    // passed to exit_section_.
    r = DqlParserUtil.consumeTokens(b, 1, DQL_ORDER, DQL_BY);
    p = r;
    // A missing first item is reported as an error here rather than failing the clause silently.
    r = r && report_error_(b, OrderByItem(b, l + 1));
    // ORDER BY is pinned, so the comma-separated tail still runs when the first item failed, as
    // long as p holds. Placing r last keeps the loop from being skipped by an earlier failure.
    r = p && OrderByClause_3(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    // Once ORDER has been consumed, p makes this rule report success even with broken items. The
    // caller then keeps the ORDER BY node with its errors instead of backtracking.
    return r || p;
  }

  // (COMMA OrderByItem)*
  private static boolean OrderByClause_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "OrderByClause_3")) return false;
    while (true) {
      int c = current_position_(b);
      if (!OrderByClause_3_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "OrderByClause_3", c)) break;
    }
    return true;
  }

  // COMMA OrderByItem
  private static boolean OrderByClause_3_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "OrderByClause_3_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_COMMA);
    r = r && OrderByItem(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // (SimpleArithmeticExpression | SingleValuedPathExpression | ScalarExpression | ResultVariable | FunctionDeclaration)
  // (ASC | DESC)?
  public static boolean OrderByItem(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "OrderByItem")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_ORDER_BY_ITEM, "<order by item>");
    r = OrderByItem_0(b, l + 1);
    r = r && OrderByItem_1(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // SimpleArithmeticExpression | SingleValuedPathExpression | ScalarExpression | ResultVariable | FunctionDeclaration
  private static boolean OrderByItem_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "OrderByItem_0")) return false;
    boolean r;
    // SimpleArithmeticExpression comes first, so later alternatives are reached only when it
    // fails. FunctionDeclaration is tried last.
    r = SimpleArithmeticExpression(b, l + 1);
    if (!r) r = SingleValuedPathExpression(b, l + 1);
    if (!r) r = ScalarExpression(b, l + 1);
    if (!r) r = ResultVariable(b, l + 1);
    if (!r) r = FunctionDeclaration(b, l + 1);
    return r;
  }

  // (ASC | DESC)?
  private static boolean OrderByItem_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "OrderByItem_1")) return false;
    // The sort direction is optional. Without ASC or DESC the item still succeeds.
    OrderByItem_1_0(b, l + 1);
    return true;
  }

  // ASC | DESC
  private static boolean OrderByItem_1_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "OrderByItem_1_0")) return false;
    boolean r;
    r = DqlParserUtil.consumeToken(b, DQL_ASC);
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_DESC);
    return r;
  }

  // LEFT_BRACE SimpleStateField (COMMA SimpleStateField)* RIGHT_BRACE
  public static boolean PartialFieldSet(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "PartialFieldSet")) return false;
    if (!nextTokenIs(b, DQL_LEFT_BRACE)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_LEFT_BRACE);
    // At least one field is required inside the braces. "{id, name}" parses, while "{}" fails at
    // this point.
    r = r && SimpleStateField(b, l + 1);
    r = r && PartialFieldSet_2(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_RIGHT_BRACE);
    exit_section_(b, m, DQL_PARTIAL_FIELD_SET, r);
    return r;
  }

  // (COMMA SimpleStateField)*
  private static boolean PartialFieldSet_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "PartialFieldSet_2")) return false;
    while (true) {
      int c = current_position_(b);
      if (!PartialFieldSet_2_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "PartialFieldSet_2", c)) break;
    }
    return true;
  }

  // COMMA SimpleStateField
  private static boolean PartialFieldSet_2_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "PartialFieldSet_2_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_COMMA);
    r = r && SimpleStateField(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // PARTIAL IdentificationVariable DOT PartialFieldSet
  public static boolean PartialObjectExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "PartialObjectExpression")) return false;
    if (!nextTokenIs(b, DQL_PARTIAL)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_PARTIAL);
    r = r && IdentificationVariable(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_DOT);
    // "PARTIAL u.{id}" parses: the variable, a DOT, and then the braced field set.
    r = r && PartialFieldSet(b, l + 1);
    exit_section_(b, m, DQL_PARTIAL_OBJECT_EXPRESSION, r);
    return r;
  }

  // QUEST integer
  public static boolean PositionalParameter(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "PositionalParameter")) return false;
    if (!nextTokenIs(b, DQL_QUEST)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_QUEST);
    // The question mark must be followed by an integer, as in "?1". A bare "?" fails the
    // parameter.
    r = r && integer(b, l + 1);
    exit_section_(b, m, DQL_POSITIONAL_PARAMETER, r);
    return r;
  }

  // (ALL | ANY | SOME) LEFT_PAREN Subselect RIGHT_PAREN
  public static boolean QuantifiedExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "QuantifiedExpression")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_QUANTIFIED_EXPRESSION, "<quantified expression>");
    // There is no fast token check here because three different keywords can start this rule.
    r = QuantifiedExpression_0(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_LEFT_PAREN);
    r = r && Subselect(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // ALL | ANY | SOME
  private static boolean QuantifiedExpression_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "QuantifiedExpression_0")) return false;
    boolean r;
    r = DqlParserUtil.consumeToken(b, DQL_ALL);
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_ANY);
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_SOME);
    return r;
  }

}
