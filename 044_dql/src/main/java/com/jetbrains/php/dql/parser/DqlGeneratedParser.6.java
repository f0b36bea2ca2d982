package com.jetbrains.php.dql.parser;
import com.intellij.lang.LightPsiParser;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilder.Marker;
import com.intellij.lang.PsiParser;
import com.jetbrains.php.dql.DqlTypes;

import static com.jetbrains.php.dql.DqlTypes.*;
import static com.jetbrains.php.dql.parser.DqlParserUtil.*;

/**
 * Recursive-descent parser for DQL. Each rule method takes the builder b and the nesting depth l,
 * returns whether its grammar rule (quoted in the comment above it) matched, and passes l + 1 to
 * nested rules.
 */
public class DqlGeneratedParser implements PsiParser, LightPsiParser {

  // AbstractSchemaName "AS"? AliasIdentificationVariable
  public static boolean RangeVariableDeclaration(PsiBuilder b, int l) {
    // Every rule first checks depth l and fails rather than recursing further on deeply nested
    // input.
    if (!recursion_guard_(b, l, "RangeVariableDeclaration")) return false;
    boolean r = false;
    boolean p;
    Marker m = enter_section_(b, l, 0, DQL_RANGE_VARIABLE_DECLARATION, "<range variable declaration>");
    r = AbstractSchemaName(b, l + 1);
    p = r; // pin = 1
    r = r && report_error_(b, RangeVariableDeclaration_1(b, l + 1));
    // This call comes before "&& r", so the alias is still parsed after AbstractSchemaName matched
    // even if an earlier step failed. Putting r first would skip it and lose the recovery that the
    // pin provides.
    r = p && AliasIdentificationVariable(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    // With pin = 1 the rule returns true as soon as AbstractSchemaName has matched, even if the
    // alias is missing. Callers see success, and the error stays inside this node.
    return r || p;
  }

  // "AS"?
  private static boolean RangeVariableDeclaration_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "RangeVariableDeclaration_1")) return false;
    consumeToken(b, DQL_AS);
    // An optional keyword: this always succeeds whether or not "AS" was present.
    return true;
  }

  /* ********************************************************** */
  // identifier
  public static boolean ResultVariable(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "ResultVariable")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_RESULT_VARIABLE, "<result variable>");
    r = identifier(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // SimpleArithmeticExpression |
  //   StringPrimary | DateTimePrimary | StateFieldPathExpression |
  //   BooleanPrimary | CaseExpression |
  //   InstanceOfExpression
  public static boolean ScalarExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "ScalarExpression")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_SCALAR_EXPRESSION, "<scalar expression>");
    // Alternatives are tried in this order and the first one that matches wins. A later
    // alternative is never tried once an earlier one has matched a prefix of the input, so
    // reordering this list changes the tree.
    r = SimpleArithmeticExpression(b, l + 1);
    if (!r) r = StringPrimary(b, l + 1);
    if (!r) r = DateTimePrimary(b, l + 1);
    if (!r) r = StateFieldPathExpression(b, l + 1);
    if (!r) r = BooleanPrimary(b, l + 1);
    if (!r) r = CaseExpression(b, l + 1);
    if (!r) r = InstanceOfExpression(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // "SELECT" "DISTINCT"? SelectExpression ("," SelectExpression)*
  public static boolean SelectClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectClause")) return false;
    // This token check returns false before any marker is opened, so input that does not start
    // with SELECT leaves the builder untouched.
    if (!nextTokenIs(b, DQL_SELECT)) return false;
    boolean r = false;
    boolean p;
    Marker m = enter_section_(b, l, 0, DQL_SELECT_CLAUSE, null);
    r = consumeToken(b, DQL_SELECT);
    p = r; // pin = 1
    r = r && report_error_(b, SelectClause_1(b, l + 1));
    // report_error_ records a failed first expression but the comma list is still attempted. For
    // example, "SELECT , a" still parses the ", a" part.
    r = p && report_error_(b, SelectExpression(b, l + 1)) && r;
    r = p && SelectClause_3(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    // This is pinned on SELECT. Once SELECT is consumed the rule returns true even when no
    // SelectExpression follows, so the caller keeps going instead of backtracking.
    return r || p;
  }

  // "DISTINCT"?
  private static boolean SelectClause_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectClause_1")) return false;
    consumeToken(b, DQL_DISTINCT);
    return true;
  }

  // ("," SelectExpression)*
  private static boolean SelectClause_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectClause_3")) return false;
    int c = current_position_(b);
    while (true) {
      if (!SelectClause_3_0(b, l + 1)) break;
      // The loop stops if a pass succeeded without moving past position c, which would otherwise
      // loop forever. c is reset to the current position before each new pass.
      if (!empty_element_parsed_guard_(b, "SelectClause_3", c)) break;
      c = current_position_(b);
    }
    return true;
  }

  // "," SelectExpression
  private static boolean SelectClause_3_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectClause_3_0")) return false;
    boolean r = false;
    Marker m = enter_section_(b);
    r = consumeToken(b, DQL_COMMA);
    r = r && SelectExpression(b, l + 1);
    // If the comma is not followed by a SelectExpression this pass fails, and the loop in
    // SelectClause_3 ends there.
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // (CaseExpression | PartialObjectExpression | NewObjectExpression | "(" Subselect ")" | ScalarExpression | IdentificationVariable | AggregateExpression | FunctionDeclaration) ("AS"? "HIDDEN"? AliasResultVariable)?
  public static boolean SelectExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectExpression")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_SELECT_EXPRESSION, "<select expression>");
    r = SelectExpression_0(b, l + 1);
    r = r && SelectExpression_1(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // CaseExpression | PartialObjectExpression | NewObjectExpression | "(" Subselect ")" | ScalarExpression | IdentificationVariable | AggregateExpression | FunctionDeclaration
  private static boolean SelectExpression_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectExpression_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // CaseExpression is tried before ScalarExpression, which lists CaseExpression as well, so a
    // CASE at this level is matched here first.
    r = CaseExpression(b, l + 1);
    if (!r) r = PartialObjectExpression(b, l + 1);
    if (!r) r = NewObjectExpression(b, l + 1);
    if (!r) r = SelectExpression_0_3(b, l + 1);
    if (!r) r = ScalarExpression(b, l + 1);
    if (!r) r = IdentificationVariable(b, l + 1);
    if (!r) r = AggregateExpression(b, l + 1);
    if (!r) r = FunctionDeclaration(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // "(" Subselect ")"
  private static boolean SelectExpression_0_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectExpression_0_3")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, DQL_LEFT_PAREN);
    r = r && Subselect(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // ("AS"? "HIDDEN"? AliasResultVariable)?
  private static boolean SelectExpression_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectExpression_1")) return false;
    // The alias part is optional, so its result is ignored and this step always succeeds. A failed
    // attempt, such as "AS" with no name after it, is left to the section to undo.
    SelectExpression_1_0(b, l + 1);
    return true;
  }

  // "AS"? "HIDDEN"? AliasResultVariable
  private static boolean SelectExpression_1_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectExpression_1_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = SelectExpression_1_0_0(b, l + 1);
    r = r && SelectExpression_1_0_1(b, l + 1);
    r = r && AliasResultVariable(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // "AS"?
  private static boolean SelectExpression_1_0_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectExpression_1_0_0")) return false;
    consumeToken(b, DQL_AS);
    return true;
  }

  // "HIDDEN"?
  private static boolean SelectExpression_1_0_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectExpression_1_0_1")) return false;
    consumeToken(b, DQL_HIDDEN);
    return true;
  }

  /* ********************************************************** */
  // SelectClause FromClause WhereClause? GroupByClause? HavingClause? OrderByClause?
  public static boolean SelectStatement(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectStatement")) return false;
    // FromClause is required here. The four clauses after it are optional but only accepted in
    // this fixed order: an ORDER BY followed by WHERE leaves the WHERE unconsumed by this rule.
    if (!nextTokenIs(b, DQL_SELECT)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = SelectClause(b, l + 1);
    r = r && FromClause(b, l + 1);
    r = r && SelectStatement_2(b, l + 1);
    r = r && SelectStatement_3(b, l + 1);
    r = r && SelectStatement_4(b, l + 1);
    r = r && SelectStatement_5(b, l + 1);
    // The node type is given only when the section closes, so a failed statement leaves no
    // DQL_SELECT_STATEMENT node.
    exit_section_(b, m, DQL_SELECT_STATEMENT, r);
    return r;
  }

  // WhereClause?
  private static boolean SelectStatement_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectStatement_2")) return false;
    WhereClause(b, l + 1);
    return true;
  }

  // GroupByClause?
  private static boolean SelectStatement_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectStatement_3")) return false;
    GroupByClause(b, l + 1);
    return true;
  }

  // HavingClause?
  private static boolean SelectStatement_4(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectStatement_4")) return false;
    HavingClause(b, l + 1);
    return true;
  }

  // OrderByClause?
  private static boolean SelectStatement_5(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectStatement_5")) return false;
    OrderByClause(b, l + 1);
    return true;
  }

  /* ********************************************************** */
  // ArithmeticTerm (("+" | "-") ArithmeticTerm)*
  public static boolean SimpleArithmeticExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleArithmeticExpression")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_SIMPLE_ARITHMETIC_EXPRESSION, "<simple arithmetic expression>");
    r = ArithmeticTerm(b, l + 1);
    r = r && SimpleArithmeticExpression_1(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // (("+" | "-") ArithmeticTerm)*
  private static boolean SimpleArithmeticExpression_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleArithmeticExpression_1")) return false;
    int c = current_position_(b);
    while (true) {
      // This builds a flat left-to-right sequence inside one node. For example, "a + b - c" gives
      // three ArithmeticTerm children joined by "+" and "-".
      if (!SimpleArithmeticExpression_1_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "SimpleArithmeticExpression_1", c)) break;
      c = current_position_(b);
    }
    return true;
  }

  // ("+" | "-") ArithmeticTerm
  private static boolean SimpleArithmeticExpression_1_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleArithmeticExpression_1_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = SimpleArithmeticExpression_1_0_0(b, l + 1);
    r = r && ArithmeticTerm(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // "+" | "-"
  private static boolean SimpleArithmeticExpression_1_0_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleArithmeticExpression_1_0_0")) return false;
    boolean r;
    r = consumeToken(b, DQL_OP_PLUS);
    if (!r) r = consumeToken(b, DQL_OP_MINUS);
    return r;
  }

  /* ********************************************************** */
  // "CASE" CaseOperand SimpleWhenClause (SimpleWhenClause)* "ELSE" ScalarExpression "END"
  public static boolean SimpleCaseExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleCaseExpression")) return false;
    if (!nextTokenIs(b, DQL_CASE)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, DQL_CASE);
    r = r && CaseOperand(b, l + 1);
    // At least one WHEN clause is required before the optional repeats, and ELSE and END are both
    // mandatory in this rule.
    r = r && SimpleWhenClause(b, l + 1);
    r = r && SimpleCaseExpression_3(b, l + 1);
    r = r && consumeToken(b, DQL_ELSE);
    r = r && ScalarExpression(b, l + 1);
    r = r && consumeToken(b, DQL_END);
    exit_section_(b, m, DQL_SIMPLE_CASE_EXPRESSION, r);
    return r;
  }

  // (SimpleWhenClause)*
  private static boolean SimpleCaseExpression_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleCaseExpression_3")) return false;
    int c = current_position_(b);
    while (true) {
      if (!SimpleCaseExpression_3_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "SimpleCaseExpression_3", c)) break;
      c = current_position_(b);
    }
    return true;
  }

  // SimpleWhenClause
  private static boolean SimpleCaseExpression_3_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleCaseExpression_3_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = SimpleWhenClause(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // ExistsExpression | ComparisonExpression | BetweenExpression |
  //   LikeExpression | InExpression | NullComparisonExpression |
  //   EmptyCollectionComparisonExpression | CollectionMemberExpression |
  //   InstanceOfExpression | ArithmeticExpression
  public static boolean SimpleConditionalExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleConditionalExpression")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_SIMPLE_CONDITIONAL_EXPRESSION, "<simple conditional expression>");
    r = ExistsExpression(b, l + 1);
    if (!r) r = ComparisonExpression(b, l + 1);
    if (!r) r = BetweenExpression(b, l + 1);
    if (!r) r = LikeExpression(b, l + 1);
    if (!r) r = InExpression(b, l + 1);
    if (!r) r = NullComparisonExpression(b, l + 1);
    if (!r) r = EmptyCollectionComparisonExpression(b, l + 1);
    if (!r) r = CollectionMemberExpression(b, l + 1);
    if (!r) r = InstanceOfExpression(b, l + 1);
    // ArithmeticExpression is the last fallback, so a bare arithmetic value is accepted as a
    // condition only when none of the specific condition forms above matched.
    if (!r) r = ArithmeticExpression(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // IdentificationVariable | InputParameter
  public static boolean SimpleEntityExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleEntityExpression")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_SIMPLE_ENTITY_EXPRESSION, "<simple entity expression>");
    r = IdentificationVariable(b, l + 1);
    if (!r) r = InputParameter(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // "SELECT" "DISTINCT"? SimpleSelectExpression
  public static boolean SimpleSelectClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleSelectClause")) return false;
    if (!nextTokenIs(b, DQL_SELECT)) return false;
    boolean r = false;
    boolean p;
    Marker m = enter_section_(b, l, 0, DQL_SIMPLE_SELECT_CLAUSE, null);
    r = consumeToken(b, DQL_SELECT);
    p = r; // pin = 1
    r = r && report_error_(b, SimpleSelectClause_1(b, l + 1));
    // After SELECT is consumed, the single SimpleSelectExpression is still attempted even if the
    // DISTINCT step reported an error.
    r = p && SimpleSelectExpression(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  // "DISTINCT"?
  private static boolean SimpleSelectClause_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleSelectClause_1")) return false;
    consumeToken(b, DQL_DISTINCT);
    return true;
  }

  /* ********************************************************** */
  // (("(" Subselect ")") | ScalarExpression | AggregateExpression | FunctionDeclaration | StateFieldPathExpression | IdentificationVariable) ("AS"? AliasResultVariable)?
  public static boolean SimpleSelectExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleSelectExpression")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_SIMPLE_SELECT_EXPRESSION, "<simple select expression>");
    r = SimpleSelectExpression_0(b, l + 1);
    r = r && SimpleSelectExpression_1(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // ("(" Subselect ")") | ScalarExpression | AggregateExpression | FunctionDeclaration | StateFieldPathExpression | IdentificationVariable
  private static boolean SimpleSelectExpression_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleSelectExpression_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = SimpleSelectExpression_0_0(b, l + 1);
    if (!r) r = ScalarExpression(b, l + 1);
    if (!r) r = AggregateExpression(b, l + 1);
    if (!r) r = FunctionDeclaration(b, l + 1);
    if (!r) r = StateFieldPathExpression(b, l + 1);
    if (!r) r = IdentificationVariable(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // "(" Subselect ")"
  private static boolean SimpleSelectExpression_0_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleSelectExpression_0_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, DQL_LEFT_PAREN);
    r = r && Subselect(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // ("AS"? AliasResultVariable)?
  private static boolean SimpleSelectExpression_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleSelectExpression_1")) return false;
    SimpleSelectExpression_1_0(b, l + 1);
    return true;
  }

  // "AS"? AliasResultVariable
  private static boolean SimpleSelectExpression_1_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleSelectExpression_1_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = SimpleSelectExpression_1_0_0(b, l + 1);
    r = r && AliasResultVariable(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // "AS"?
  private static boolean SimpleSelectExpression_1_0_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleSelectExpression_1_0_0")) return false;
    consumeToken(b, "AS");
    return true;
  }

  /* ********************************************************** */
  // FieldIdentificationVariable
  public static boolean SimpleStateField(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleStateField")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_SIMPLE_STATE_FIELD, "<simple state field>");
    r = FieldIdentificationVariable(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // "WHEN" ScalarExpression "THEN" ScalarExpression
  public static boolean SimpleWhenClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleWhenClause")) return false;
    if (!nextTokenIs(b, DQL_WHEN)) return false;
    boolean r = false;
    boolean p;
    Marker m = enter_section_(b, l, 0, DQL_SIMPLE_WHEN_CLAUSE, null);
    r = consumeToken(b, DQL_WHEN);
    p = r; // pin = 1
    // This is pinned on WHEN. Failures in the condition or THEN are reported but do not stop the
    // attempt to parse the result expression.
    r = r && report_error_(b, ScalarExpression(b, l + 1));
    r = p && report_error_(b, consumeToken(b, DQL_THEN)) && r;
    // The result expression is still parsed after a missing THEN, because p rather than r gates
    // this call.
    r = p && ScalarExpression(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

}
