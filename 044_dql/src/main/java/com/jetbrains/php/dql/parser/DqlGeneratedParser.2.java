package com.jetbrains.php.dql.parser;

import static com.jetbrains.php.dql.DqlTypes.*;

import com.intellij.lang.LightPsiParser;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;

/**
 * Each rule method takes the builder and the nesting depth l. It passes l + 1 to sub-rules so
 * recursion_guard_ can stop runaway depth, and returns whether its rule matched.
 */
@SuppressWarnings({"SimplifiableIfStatement", "UnusedAssignment"})
public class DqlGeneratedParser implements PsiParser, LightPsiParser {

  // QuantifiedExpression | ArithmeticExpression
  private static boolean ComparisonExpression_2(PsiBuilder b, int l) {
    // This is an ordered choice. QuantifiedExpression is tried first, and ArithmeticExpression
    // only when it fails, so swapping them changes which node a shared prefix becomes.
    if (!DqlParserUtil.recursion_guard_(b, l, "ComparisonExpression_2")) return false;
    boolean r;
    r = QuantifiedExpression(b, l + 1);
    if (!r) r = ArithmeticExpression(b, l + 1);
    return r;
  }

  /* ********************************************************** */
  // OP_EQ | OP_LT | OP_LE | OP_NE | OP_GT | OP_GE | OP_NE2
  public static boolean ComparisonOperator(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ComparisonOperator")) return false;
    boolean r;
    // The quoted name is what an error message shows as expected when none of the operator tokens
    // matches.
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_COMPARISON_OPERATOR, "<comparison operator>");
    r = DqlParserUtil.consumeToken(b, DQL_OP_EQ);
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_OP_LT);
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_OP_LE);
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_OP_NE);
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_OP_GT);
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_OP_GE);
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_OP_NE2);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // ConditionalTerm (OR ConditionalTerm)*
  public static boolean ConditionalExpression(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ConditionalExpression")) return false;
    boolean r;
    // Precedence follows the nesting: OR joins terms and AND joins factors, so "a OR b AND c"
    // groups as a OR (b AND c).
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_CONDITIONAL_EXPRESSION, "<conditional expression>");
    r = ConditionalTerm(b, l + 1);
    r = r && ConditionalExpression_1(b, l + 1);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  // (OR ConditionalTerm)*
  private static boolean ConditionalExpression_1(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ConditionalExpression_1")) return false;
    int c = DqlParserUtil.current_position_(b);
    while (true) {
      if (!ConditionalExpression_1_0(b, l + 1)) break;
      // This stops the loop if an iteration succeeded without advancing, which would otherwise
      // spin forever. c moves to the new position after each pass.
      if (!DqlParserUtil.empty_element_parsed_guard_(b, "ConditionalExpression_1", c)) break;
      c = DqlParserUtil.current_position_(b);
    }
    return true;
  }

  // OR ConditionalTerm
  private static boolean ConditionalExpression_1_0(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ConditionalExpression_1_0")) return false;
    boolean r;
    // A plain section is rolled back when r is false, so an OR not followed by a term is left
    // unconsumed for the caller.
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_OR);
    r = r && ConditionalTerm(b, l + 1);
    DqlParserUtil.exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // [NOT] ConditionalPrimary
  public static boolean ConditionalFactor(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ConditionalFactor")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_CONDITIONAL_FACTOR, "<conditional factor>");
    r = ConditionalFactor_0(b, l + 1);
    r = r && ConditionalPrimary(b, l + 1);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  // [NOT]
  private static boolean ConditionalFactor_0(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ConditionalFactor_0")) return false;
    // At most one NOT is taken here. Its result is ignored, so this optional part always succeeds.
    DqlParserUtil.consumeToken(b, DQL_NOT);
    return true;
  }

  /* ********************************************************** */
  // SimpleConditionalExpression | '(' ConditionalExpression ')'
  public static boolean ConditionalPrimary(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ConditionalPrimary")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_CONDITIONAL_PRIMARY, "<conditional primary>");
    // The parenthesized form is reached only when SimpleConditionalExpression fails at this
    // position.
    r = SimpleConditionalExpression(b, l + 1);
    if (!r) r = ConditionalPrimary_1(b, l + 1);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  // '(' ConditionalExpression ')'
  private static boolean ConditionalPrimary_1(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ConditionalPrimary_1")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_LEFT_PAREN);
    r = r && ConditionalExpression(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_RIGHT_PAREN);
    DqlParserUtil.exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // ConditionalFactor (AND ConditionalFactor)*
  public static boolean ConditionalTerm(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ConditionalTerm")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_CONDITIONAL_TERM, "<conditional term>");
    r = ConditionalFactor(b, l + 1);
    r = r && ConditionalTerm_1(b, l + 1);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  // (AND ConditionalFactor)*
  private static boolean ConditionalTerm_1(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ConditionalTerm_1")) return false;
    int c = DqlParserUtil.current_position_(b);
    while (true) {
      if (!ConditionalTerm_1_0(b, l + 1)) break;
      if (!DqlParserUtil.empty_element_parsed_guard_(b, "ConditionalTerm_1", c)) break;
      c = DqlParserUtil.current_position_(b);
    }
    return true;
  }

  // AND ConditionalFactor
  private static boolean ConditionalTerm_1_0(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ConditionalTerm_1_0")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_AND);
    r = r && ConditionalFactor(b, l + 1);
    DqlParserUtil.exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // customFunctionName '(' (ScalarExpression (COMMA ScalarExpression)*)? ')'
  static boolean CustomFunction(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "CustomFunction")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
    // Worked case: "f()" matches because the argument list is optional. In "f(a,)" the comma is
    // consumed, ScalarExpression fails, and that pair is rolled back, ending the loop. RIGHT_PAREN
    // then meets COMMA, so the whole call fails and is undone.
    r = customFunctionName(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_LEFT_PAREN);
    r = r && CustomFunction_2(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_RIGHT_PAREN);
    DqlParserUtil.exit_section_(b, m, null, r);
    return r;
  }

  // (ScalarExpression (COMMA ScalarExpression)*)?
  private static boolean CustomFunction_2(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "CustomFunction_2")) return false;
    // The result is ignored, so an empty argument list still lets the closing parenthesis be
    // checked.
    CustomFunction_2_0(b, l + 1);
    return true;
  }

  // ScalarExpression (COMMA ScalarExpression)*
  private static boolean CustomFunction_2_0(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "CustomFunction_2_0")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
    r = ScalarExpression(b, l + 1);
    r = r && CustomFunction_2_0_1(b, l + 1);
    DqlParserUtil.exit_section_(b, m, null, r);
    return r;
  }

  // (COMMA ScalarExpression)*
  private static boolean CustomFunction_2_0_1(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "CustomFunction_2_0_1")) return false;
    int c = DqlParserUtil.current_position_(b);
    while (true) {
      if (!CustomFunction_2_0_1_0(b, l + 1)) break;
      if (!DqlParserUtil.empty_element_parsed_guard_(b, "CustomFunction_2_0_1", c)) break;
      c = DqlParserUtil.current_position_(b);
    }
    return true;
  }

  // COMMA ScalarExpression
  private static boolean CustomFunction_2_0_1_0(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "CustomFunction_2_0_1_0")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_COMMA);
    r = r && ScalarExpression(b, l + 1);
    DqlParserUtil.exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // CustomFunction
  public static boolean CustomFunctionReturningDateTime(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "CustomFunctionReturningDateTime")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_CUSTOM_FUNCTION_RETURNING_DATE_TIME, "<custom function returning date time>");
    // The three CustomFunctionReturning rules share the same syntax and differ only in element
    // type. The caller's alternative order decides which one a call becomes.
    r = CustomFunction(b, l + 1);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // CustomFunction
  public static boolean CustomFunctionReturningNumeric(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "CustomFunctionReturningNumeric")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_CUSTOM_FUNCTION_RETURNING_NUMERIC, "<custom function returning numeric>");
    r = CustomFunction(b, l + 1);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // CustomFunction
  public static boolean CustomFunctionReturningString(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "CustomFunctionReturningString")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_CUSTOM_FUNCTION_RETURNING_STRING, "<custom function returning string>");
    r = CustomFunction(b, l + 1);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // DateTimePrimary | '(' Subselect ')'
  public static boolean DateTimeExpression(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "DateTimeExpression")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_DATE_TIME_EXPRESSION, "<date time expression>");
    r = DateTimePrimary(b, l + 1);
    if (!r) r = DateTimeExpression_1(b, l + 1);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  // '(' Subselect ')'
  private static boolean DateTimeExpression_1(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "DateTimeExpression_1")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_LEFT_PAREN);
    r = r && Subselect(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_RIGHT_PAREN);
    DqlParserUtil.exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // StateFieldPathExpression | InputParameter | FunctionsReturningDateTime | AggregateExpression
  public static boolean DateTimePrimary(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "DateTimePrimary")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_DATE_TIME_PRIMARY, "<date time primary>");
    r = StateFieldPathExpression(b, l + 1);
    if (!r) r = InputParameter(b, l + 1);
    if (!r) r = FunctionsReturningDateTime(b, l + 1);
    if (!r) r = AggregateExpression(b, l + 1);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // DELETE FROM? AbstractSchemaName AS? AliasIdentificationVariable
  public static boolean DeleteClause(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "DeleteClause")) return false;
    // This cheap check on the next token fails fast before any section is opened.
    if (!DqlParserUtil.nextTokenIs(b, DQL_DELETE)) return false;
    boolean r, p;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_DELETE_CLAUSE, null);
    r = DqlParserUtil.consumeToken(b, DQL_DELETE);
    // The rule is pinned on the first token. Once DELETE is consumed, later parts still run even
    // if earlier ones fail, and each failure is reported as an error instead of undoing the
    // clause.
    p = r; // pin = 1
    r = r && DqlParserUtil.report_error_(b, DeleteClause_1(b, l + 1));
    // p comes first and r last, so each remaining part is attempted whatever happened before it.
    r = p && DqlParserUtil.report_error_(b, AbstractSchemaName(b, l + 1)) && r;
    r = p && DqlParserUtil.report_error_(b, DeleteClause_3(b, l + 1)) && r;
    // The last part is not wrapped in report_error_. With p set, exit_section_ reports its
    // failure.
    r = p && AliasIdentificationVariable(b, l + 1) && r;
    DqlParserUtil.exit_section_(b, l, m, r, p, null);
    // Returning r || p makes the caller treat any clause that starts with DELETE as matched. A
    // bare "DELETE" still yields a DeleteClause node, with errors.
    return r || p;
  }

  // FROM?
  private static boolean DeleteClause_1(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "DeleteClause_1")) return false;
    DqlParserUtil.consumeToken(b, DQL_FROM);
    return true;
  }

  // AS?
  private static boolean DeleteClause_3(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "DeleteClause_3")) return false;
    DqlParserUtil.consumeToken(b, DQL_AS);
    return true;
  }

  /* ********************************************************** */
  // DeleteClause [WhereClause]
  public static boolean DeleteStatement(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "DeleteStatement")) return false;
    if (!DqlParserUtil.nextTokenIs(b, DQL_DELETE)) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
    r = DeleteClause(b, l + 1);
    r = r && DeleteStatement_1(b, l + 1);
    // The element type is given on exit, so the statement node is made only when r is true.
    // Otherwise the section is rolled back.
    DqlParserUtil.exit_section_(b, m, DQL_DELETE_STATEMENT, r);
    return r;
  }

  // [WhereClause]
  private static boolean DeleteStatement_1(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "DeleteStatement_1")) return false;
    // The result is ignored, so a statement without WHERE is complete.
    WhereClause(b, l + 1);
    return true;
  }

  /* ********************************************************** */
  // FieldIdentificationVariable
  public static boolean EmbeddedClassStateField(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "EmbeddedClassStateField")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_EMBEDDED_CLASS_STATE_FIELD, "<embedded class state field>");
    r = FieldIdentificationVariable(b, l + 1);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // CollectionValuedPathExpression IS [NOT] EMPTY
  public static boolean EmptyCollectionComparisonExpression(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "EmptyCollectionComparisonExpression")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_EMPTY_COLLECTION_COMPARISON_EXPRESSION, "<empty collection comparison expression>");
    // There is no pin here, so failing at IS, NOT or EMPTY undoes the whole expression, including
    // the path already parsed.
    r = CollectionValuedPathExpression(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_IS);
    r = r && EmptyCollectionComparisonExpression_2(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_EMPTY);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  // [NOT]
  private static boolean EmptyCollectionComparisonExpression_2(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "EmptyCollectionComparisonExpression_2")) return false;
    DqlParserUtil.consumeToken(b, DQL_NOT);
    return true;
  }

  /* ********************************************************** */
  // SingleValuedAssociationPathExpression | SimpleEntityExpression
  public static boolean EntityExpression(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "EntityExpression")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_ENTITY_EXPRESSION, "<entity expression>");
    r = SingleValuedAssociationPathExpression(b, l + 1);
    if (!r) r = SimpleEntityExpression(b, l + 1);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // [NOT] EXISTS '(' Subselect ')'
  public static boolean ExistsExpression(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ExistsExpression")) return false;
    // The quick check also accepts NOT, because the optional NOT may precede EXISTS.
    if (!DqlParserUtil.nextTokenIs(b, "<exists expression>", DQL_EXISTS, DQL_NOT)) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_EXISTS_EXPRESSION, "<exists expression>");
    r = ExistsExpression_0(b, l + 1);
    // The 0 means no pin inside this token pair. EXISTS and '(' must both be present for the
    // sequence to match.
    r = r && DqlParserUtil.consumeTokens(b, 0, DQL_EXISTS, DQL_LEFT_PAREN);
    r = r && Subselect(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_RIGHT_PAREN);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  // [NOT]
  private static boolean ExistsExpression_0(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ExistsExpression_0")) return false;
    DqlParserUtil.consumeToken(b, DQL_NOT);
    return true;
  }

  /* ********************************************************** */
  // identifier
  public static boolean FieldIdentificationVariable(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "FieldIdentificationVariable")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_FIELD_IDENTIFICATION_VARIABLE, "<field identification variable>");
    r = identifier(b, l + 1);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // FROM IdentificationVariableDeclaration (COMMA IdentificationVariableDeclaration)*
  public static boolean FromClause(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "FromClause")) return false;
    if (!DqlParserUtil.nextTokenIs(b, DQL_FROM)) return false;
    boolean r, p;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_FROM_CLAUSE, null);
    r = DqlParserUtil.consumeToken(b, DQL_FROM);
    // The rule is pinned on FROM. A missing declaration after it is reported rather than undoing
    // the clause, and the comma loop still runs.
    p = r; // pin = 1
    r = r && DqlParserUtil.report_error_(b, IdentificationVariableDeclaration(b, l + 1));
    r = p && FromClause_2(b, l + 1) && r;
    DqlParserUtil.exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  // (COMMA IdentificationVariableDeclaration)*
  private static boolean FromClause_2(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "FromClause_2")) return false;
    int c = DqlParserUtil.current_position_(b);
    while (true) {
      if (!FromClause_2_0(b, l + 1)) break;
      // This is the same no-progress guard as the other repetition loops. It ends the list if a
      // pass consumed nothing.
      if (!DqlParserUtil.empty_element_parsed_guard_(b, "FromClause_2", c)) break;
      c = DqlParserUtil.current_position_(b);
    }
    return true;
  }

  // COMMA IdentificationVariableDeclaration
  private static boolean FromClause_2_0(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "FromClause_2_0")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_COMMA);
    // If a comma is not followed by a declaration, the pair is rolled back and the comma is left
    // for the caller.
    r = r && IdentificationVariableDeclaration(b, l + 1);
    DqlParserUtil.exit_section_(b, m, null, r);
    return r;
  }

}
