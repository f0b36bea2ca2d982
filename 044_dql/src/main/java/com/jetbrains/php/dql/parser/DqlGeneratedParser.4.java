package com.jetbrains.php.dql.parser;
import com.intellij.lang.LightPsiParser;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilder.Marker;
import com.intellij.lang.PsiParser;

import static com.jetbrains.php.dql.DqlTypes.*;
import static com.jetbrains.php.dql.parser.DqlParserUtil.*;

/**
 * Recursive-descent parser: each rule is a static method taking the builder and the current
 * nesting depth `l`, and it returns whether the rule matched. Children get `l + 1`, so the
 * recursion guard sees the real depth.
 */
public class DqlGeneratedParser implements PsiParser, LightPsiParser {

  // UPPER LEFT_PAREN StringPrimary RIGHT_PAREN
  private static boolean FunctionsReturningStrings_4(PsiBuilder b, int l) {
    // The depth guard makes the rule fail instead of recursing without bound on deeply nested
    // input.
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_4")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Pin 0 means nothing is pinned, so a partial match such as UPPER without LEFT_PAREN makes the
    // whole sequence fail.
    r = consumeTokens(b, 0, DQL_UPPER, DQL_LEFT_PAREN);
    r = r && StringPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    // With a null type, exit_section_ on failure rolls the marker back to where the rule started,
    // so a sibling alternative can retry the same tokens.
    exit_section_(b, m, null, r);
    return r;
  }

  // IDENTITY LEFT_PAREN SingleValuedAssociationPathExpression (COMMA STRING)? RIGHT_PAREN
  private static boolean FunctionsReturningStrings_5(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_5")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeTokens(b, 0, DQL_IDENTITY, DQL_LEFT_PAREN);
    r = r && SingleValuedAssociationPathExpression(b, l + 1);
    r = r && FunctionsReturningStrings_5_3(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // (COMMA STRING)?
  private static boolean FunctionsReturningStrings_5_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_5_3")) return false;
    // The trailing pair is optional, so the parseTokens result is ignored and this rule always
    // succeeds.
    parseTokens(b, 0, DQL_COMMA, DQL_STRING);
    return true;
  }

  // CASE WhenClause+ ELSE ScalarExpression END
  public static boolean GeneralCaseExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "GeneralCaseExpression")) return false;
    // A cheap look-ahead rejects a non-CASE token before any marker is created.
    if (!nextTokenIs(b, DQL_CASE)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, DQL_CASE);
    // WhenClause+ is split into one required WhenClause and the zero-or-more loop below.
    r = r && WhenClause(b, l + 1);
    r = r && GeneralCaseExpression_2(b, l + 1);
    r = r && consumeToken(b, DQL_ELSE);
    r = r && ScalarExpression(b, l + 1);
    r = r && consumeToken(b, DQL_END);
    exit_section_(b, m, DQL_GENERAL_CASE_EXPRESSION, r);
    return r;
  }

  // WhenClause*
  private static boolean GeneralCaseExpression_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "GeneralCaseExpression_2")) return false;
    boolean r;
    int p;
    do {
      // The loop stops when an iteration fails or succeeds without advancing. The empty-element
      // guard prevents an infinite loop on a rule that matches nothing.
      p = current_position_(b);
      r = GeneralCaseExpression_2_0(b, l + 1);
    } while (r && empty_element_parsed_guard_(b, "GeneralCaseExpression_2", p));
    return true;
  }

  // WhenClause
  private static boolean GeneralCaseExpression_2_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "GeneralCaseExpression_2_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = WhenClause(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // GROUP BY GroupByItem (COMMA GroupByItem)*
  public static boolean GroupByClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "GroupByClause")) return false;
    if (!nextTokenIs(b, DQL_GROUP)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, 0, DQL_GROUP_BY_CLAUSE, null);
    // Pin 1 commits the clause once GROUP matches. p then records whether the clause is pinned.
    r = consumeTokens(b, 1, DQL_GROUP, DQL_BY);
    p = r;
    // report_error_ records a missing GroupByItem but lets parsing continue.
    r = r && report_error_(b, GroupByItem(b, l + 1));
    // While pinned, the comma list is still parsed after a failed GroupByItem, so later items
    // still get nodes.
    r = p && GroupByClause_3(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    // A pinned clause counts as matched even with errors, so callers do not backtrack past GROUP
    // BY.
    return r || p;
  }

  // (COMMA GroupByItem)*
  private static boolean GroupByClause_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "GroupByClause_3")) return false;
    boolean r;
    int p;
    do {
      p = current_position_(b);
      r = GroupByClause_3_0(b, l + 1);
    } while (r && empty_element_parsed_guard_(b, "GroupByClause_3", p));
    return true;
  }

  // COMMA GroupByItem
  private static boolean GroupByClause_3_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "GroupByClause_3_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, DQL_COMMA);
    r = r && GroupByItem(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // SingleValuedPathExpression | IdentificationVariable | ResultVariable | GROUPBYITEM_3_0
  public static boolean GroupByItem(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "GroupByItem")) return false;
    boolean r;
    // Alternatives are tried in order and the first match wins, so reordering them changes which
    // element a token sequence becomes.
    Marker m = enter_section_(b, l, 0, DQL_GROUP_BY_ITEM, "<group by item>");
    r = SingleValuedPathExpression(b, l + 1);
    if (!r) r = IdentificationVariable(b, l + 1);
    if (!r) r = ResultVariable(b, l + 1);
    if (!r) r = consumeToken(b, DQL_GROUPBYITEM_3_0);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // HAVING ConditionalExpression
  public static boolean HavingClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "HavingClause")) return false;
    if (!nextTokenIs(b, DQL_HAVING)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, 0, DQL_HAVING_CLAUSE, null);
    r = consumeToken(b, DQL_HAVING);
    // The clause is pinned at HAVING, so a broken condition is reported as an error rather than
    // un-parsing the keyword.
    p = r;
    r = r && ConditionalExpression(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  // identifier
  public static boolean IdentificationVariable(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "IdentificationVariable")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_IDENTIFICATION_VARIABLE, "<identification variable>");
    r = identifier(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // RangeVariableDeclaration IndexBy? JoinBody*
  public static boolean IdentificationVariableDeclaration(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "IdentificationVariableDeclaration")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_IDENTIFICATION_VARIABLE_DECLARATION, "<identification variable declaration>");
    r = RangeVariableDeclaration(b, l + 1);
    r = r && IdentificationVariableDeclaration_1(b, l + 1);
    r = r && IdentificationVariableDeclaration_2(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // IndexBy?
  private static boolean IdentificationVariableDeclaration_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "IdentificationVariableDeclaration_1")) return false;
    // IndexBy is optional, so its result is ignored.
    IndexBy(b, l + 1);
    return true;
  }

  // JoinBody*
  private static boolean IdentificationVariableDeclaration_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "IdentificationVariableDeclaration_2")) return false;
    boolean r;
    int p;
    do {
      p = current_position_(b);
      r = IdentificationVariableDeclaration_2_0(b, l + 1);
    } while (r && empty_element_parsed_guard_(b, "IdentificationVariableDeclaration_2", p));
    return true;
  }

  // JoinBody
  private static boolean IdentificationVariableDeclaration_2_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "IdentificationVariableDeclaration_2_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = JoinBody(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // ArithmeticExpression NOT? IN LEFT_PAREN (InParameter (COMMA InParameter)* | Subselect) RIGHT_PAREN
  public static boolean InExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InExpression")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_IN_EXPRESSION, "<in expression>");
    // Nothing cheap precedes this, so a full ArithmeticExpression is parsed and then rolled back
    // when IN does not follow.
    r = ArithmeticExpression(b, l + 1);
    r = r && InExpression_1(b, l + 1);
    r = r && consumeTokens(b, 0, DQL_IN, DQL_LEFT_PAREN);
    r = r && InExpression_4(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // NOT?
  private static boolean InExpression_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InExpression_1")) return false;
    consumeToken(b, DQL_NOT);
    return true;
  }

  // InParameter (COMMA InParameter)* | Subselect
  private static boolean InExpression_4(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InExpression_4")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = InExpression_4_0(b, l + 1);
    // Subselect is tried only after the InParameter list fails to match.
    if (!r) r = Subselect(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // InParameter (COMMA InParameter)*
  private static boolean InExpression_4_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InExpression_4_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = InParameter(b, l + 1);
    r = r && InExpression_4_0_1(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // (COMMA InParameter)*
  private static boolean InExpression_4_0_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InExpression_4_0_1")) return false;
    boolean r;
    int p;
    do {
      p = current_position_(b);
      r = InExpression_4_0_1_0(b, l + 1);
    } while (r && empty_element_parsed_guard_(b, "InExpression_4_0_1", p));
    return true;
  }

  // COMMA InParameter
  private static boolean InExpression_4_0_1_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InExpression_4_0_1_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, DQL_COMMA);
    r = r && InParameter(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // Literal | InputParameter
  public static boolean InParameter(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InParameter")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_IN_PARAMETER, "<in parameter>");
    r = Literal(b, l + 1);
    if (!r) r = InputParameter(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // INDEX BY StateFieldPathExpression
  public static boolean IndexBy(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "IndexBy")) return false;
    if (!nextTokenIs(b, DQL_INDEX)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeTokens(b, 0, DQL_INDEX, DQL_BY);
    r = r && StateFieldPathExpression(b, l + 1);
    exit_section_(b, m, DQL_INDEX_BY, r);
    return r;
  }

  // PositionalParameter | NamedParameter
  public static boolean InputParameter(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InputParameter")) return false;
    // Only COLON or QUEST can start a parameter. The frame name is used for the expected-token
    // message when neither is next.
    if (!nextTokenIs(b, "<input parameter>", DQL_COLON, DQL_QUEST)) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_INPUT_PARAMETER, "<input parameter>");
    // Positional is tried before named.
    r = PositionalParameter(b, l + 1);
    if (!r) r = NamedParameter(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // IdentificationVariable NOT? INSTANCE OF? (InstanceOfParameter | LEFT_PAREN InstanceOfParameter (COMMA InstanceOfParameter)* RIGHT_PAREN)
  public static boolean InstanceOfExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InstanceOfExpression")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_INSTANCE_OF_EXPRESSION, "<instance of expression>");
    r = IdentificationVariable(b, l + 1);
    r = r && InstanceOfExpression_1(b, l + 1);
    // INSTANCE is required but OF is optional, so `x INSTANCE Foo` is also accepted.
    r = r && consumeToken(b, DQL_INSTANCE);
    r = r && InstanceOfExpression_3(b, l + 1);
    r = r && InstanceOfExpression_4(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // NOT?
  private static boolean InstanceOfExpression_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InstanceOfExpression_1")) return false;
    consumeToken(b, DQL_NOT);
    return true;
  }

  // OF?
  private static boolean InstanceOfExpression_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InstanceOfExpression_3")) return false;
    consumeToken(b, DQL_OF);
    return true;
  }

  // InstanceOfParameter | LEFT_PAREN InstanceOfParameter (COMMA InstanceOfParameter)* RIGHT_PAREN
  private static boolean InstanceOfExpression_4(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InstanceOfExpression_4")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // A bare parameter is tried first. The parenthesised list is tried only if that fails.
    r = InstanceOfParameter(b, l + 1);
    if (!r) r = InstanceOfExpression_4_1(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // LEFT_PAREN InstanceOfParameter (COMMA InstanceOfParameter)* RIGHT_PAREN
  private static boolean InstanceOfExpression_4_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InstanceOfExpression_4_1")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, DQL_LEFT_PAREN);
    r = r && InstanceOfParameter(b, l + 1);
    r = r && InstanceOfExpression_4_1_2(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // (COMMA InstanceOfParameter)*
  private static boolean InstanceOfExpression_4_1_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InstanceOfExpression_4_1_2")) return false;
    boolean r;
    int p;
    do {
      p = current_position_(b);
      r = InstanceOfExpression_4_1_2_0(b, l + 1);
    } while (r && empty_element_parsed_guard_(b, "InstanceOfExpression_4_1_2", p));
    return true;
  }

  // COMMA InstanceOfParameter
  private static boolean InstanceOfExpression_4_1_2_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InstanceOfExpression_4_1_2_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, DQL_COMMA);
    r = r && InstanceOfParameter(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // AbstractSchemaName | InputParameter
  public static boolean InstanceOfParameter(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InstanceOfParameter")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_INSTANCE_OF_PARAMETER, "<instance of parameter>");
    r = AbstractSchemaName(b, l + 1);
    if (!r) r = InputParameter(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // JoinAssociationPathExpression AS? AliasIdentificationVariable IndexBy?
  public static boolean JoinAssociationDeclaration(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinAssociationDeclaration")) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, 0, DQL_JOIN_ASSOCIATION_DECLARATION, "<join association declaration>");
    r = JoinAssociationPathExpression(b, l + 1);
    // The declaration is pinned once the path expression matches, and later failures become
    // reported errors.
    p = r;
    r = r && report_error_(b, JoinAssociationDeclaration_1(b, l + 1));
    // Because the chain starts with p rather than r, the alias is still parsed after a problem
    // with AS, as long as the rule is pinned.
    r = p && report_error_(b, AliasIdentificationVariable(b, l + 1)) && r;
    // IndexBy is always attempted once pinned, and it never fails the rule.
    r = p && JoinAssociationDeclaration_3(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  // AS?
  private static boolean JoinAssociationDeclaration_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinAssociationDeclaration_1")) return false;
    consumeToken(b, DQL_AS);
    return true;
  }

  // IndexBy?
  private static boolean JoinAssociationDeclaration_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinAssociationDeclaration_3")) return false;
    IndexBy(b, l + 1);
    return true;
  }

  // IdentificationVariable DOT (CollectionValuedAssociationField | SingleValuedAssociationField)
  public static boolean JoinAssociationPathExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinAssociationPathExpression")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_JOIN_ASSOCIATION_PATH_EXPRESSION, "<join association path expression>");
    r = IdentificationVariable(b, l + 1);
    r = r && consumeToken(b, DQL_DOT);
    r = r && JoinAssociationPathExpression_2(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // CollectionValuedAssociationField | SingleValuedAssociationField
  private static boolean JoinAssociationPathExpression_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinAssociationPathExpression_2")) return false;
    // This rule has no marker of its own. Each alternative is a single call, so there is nothing
    // extra to roll back here.
    boolean r;
    r = CollectionValuedAssociationField(b, l + 1);
    if (!r) r = SingleValuedAssociationField(b, l + 1);
    return r;
  }

}
