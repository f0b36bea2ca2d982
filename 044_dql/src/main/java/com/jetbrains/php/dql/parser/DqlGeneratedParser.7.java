package com.jetbrains.php.dql.parser;

import com.intellij.lang.LightPsiParser;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;

import static com.jetbrains.php.dql.DqlTypes.*;
import static com.jetbrains.php.dql.parser.DqlParserUtil.*;

/**
 * Each rule is a static method that takes the builder and the nesting depth l, and returns true
 * when the rule matched. Every nested call passes l + 1, so recursion_guard_ sees how deep the
 * descent has gone.
 */
public class DqlGeneratedParser implements PsiParser, LightPsiParser {

  /* SingleValuedAssociationField ::= FieldIdentificationVariable */
  public static boolean SingleValuedAssociationField(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SingleValuedAssociationField")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_SINGLE_VALUED_ASSOCIATION_FIELD, "<single valued association field>");
    boolean r;
    r = FieldIdentificationVariable(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* SingleValuedAssociationPathExpression ::= IdentificationVariable DOT SingleValuedAssociationField */
  public static boolean SingleValuedAssociationPathExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SingleValuedAssociationPathExpression")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_SINGLE_VALUED_ASSOCIATION_PATH_EXPRESSION, "<single valued association path expression>");
    boolean r;
    r = IdentificationVariable(b, l + 1);
    r = r && consumeToken(b, DQL_DOT);
    r = r && SingleValuedAssociationField(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* SingleValuedPathExpression ::= StateFieldPathExpression | SingleValuedAssociationPathExpression */
  public static boolean SingleValuedPathExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SingleValuedPathExpression")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_SINGLE_VALUED_PATH_EXPRESSION, "<single valued path expression>");
    boolean r;
    // Order matters here. Both alternatives begin with IdentificationVariable DOT, so anything
    // StateFieldPathExpression accepts never reaches the association branch and gets the
    // state-field node type.
    r = StateFieldPathExpression(b, l + 1);
    if (!r) r = SingleValuedAssociationPathExpression(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* StateField ::= (EmbeddedClassStateField DOT)* SimpleStateField */
  public static boolean StateField(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "StateField")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_STATE_FIELD, "<state field>");
    boolean r;
    r = StateField_0(b, l + 1);
    r = r && SimpleStateField(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // (EmbeddedClassStateField DOT)*
  private static boolean StateField_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "StateField_0")) return false;
    int c = current_position_(b);
    // Zero or more "EmbeddedClassStateField DOT" pairs, ending on the first pair that fails. In
    // "u.address.city" the field part parses as "address." and then SimpleStateField takes "city".
    // This always returns true, even with no pairs.
    while (true) {
      if (!StateField_0_0(b, l + 1)) break;
      // c is the position before this pass, so a pass that matched without consuming tokens stops
      // the loop instead of repeating forever.
      if (!empty_element_parsed_guard_(b, "StateField_0", c)) break;
      c = current_position_(b);
    }
    return true;
  }

  // EmbeddedClassStateField DOT
  private static boolean StateField_0_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "StateField_0_0")) return false;
    PsiBuilder.Marker m = enter_section_(b);
    boolean r;
    r = EmbeddedClassStateField(b, l + 1);
    r = r && consumeToken(b, DQL_DOT);
    exit_section_(b, m, null, r);
    return r;
  }

  /* StateFieldPathExpression ::= IdentificationVariable DOT StateField */
  public static boolean StateFieldPathExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "StateFieldPathExpression")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_STATE_FIELD_PATH_EXPRESSION, "<state field path expression>");
    boolean r;
    r = IdentificationVariable(b, l + 1);
    r = r && consumeToken(b, DQL_DOT);
    r = r && StateField(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* StringExpression ::= StringPrimary | ResultVariable | LEFT_PAREN Subselect RIGHT_PAREN */
  public static boolean StringExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "StringExpression")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_STRING_EXPRESSION, "<string expression>");
    boolean r;
    // Alternatives are tried in order and the first match wins. StringPrimary goes first, so a
    // path expression or input parameter becomes a string primary before ResultVariable is tried.
    r = StringPrimary(b, l + 1);
    if (!r) r = ResultVariable(b, l + 1);
    if (!r) r = StringExpression_2(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // LEFT_PAREN Subselect RIGHT_PAREN
  private static boolean StringExpression_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "StringExpression_2")) return false;
    PsiBuilder.Marker m = enter_section_(b);
    boolean r;
    r = consumeToken(b, DQL_LEFT_PAREN);
    r = r && Subselect(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  /* StringPrimary ::= FunctionsReturningStrings | AggregateExpression | CaseExpression | StateFieldPathExpression | STRING | InputParameter */
  public static boolean StringPrimary(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "StringPrimary")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_STRING_PRIMARY, "<string primary>");
    boolean r;
    // Tried top to bottom: the bare STRING token is checked only after the four composite forms
    // fail, and InputParameter comes last.
    r = FunctionsReturningStrings(b, l + 1);
    if (!r) r = AggregateExpression(b, l + 1);
    if (!r) r = CaseExpression(b, l + 1);
    if (!r) r = StateFieldPathExpression(b, l + 1);
    if (!r) r = consumeToken(b, DQL_STRING);
    if (!r) r = InputParameter(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* Subselect ::= SimpleSelectClause SubselectFromClause WhereClause? GroupByClause? HavingClause? OrderByClause? */
  public static boolean Subselect(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "Subselect")) return false;
    // Cheap exit before any marker is opened, since a subselect can only start with SELECT.
    if (!nextTokenIs(b, DQL_SELECT)) return false;
    PsiBuilder.Marker m = enter_section_(b);
    boolean r;
    r = SimpleSelectClause(b, l + 1);
    r = r && SubselectFromClause(b, l + 1);
    // Each optional clause wrapper always returns true, so the chain goes on when a clause is
    // absent. Clauses are accepted only in this order.
    r = r && Subselect_2(b, l + 1);
    r = r && Subselect_3(b, l + 1);
    r = r && Subselect_4(b, l + 1);
    r = r && Subselect_5(b, l + 1);
    exit_section_(b, m, DQL_SUBSELECT, r);
    return r;
  }

  // WhereClause?
  private static boolean Subselect_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "Subselect_2")) return false;
    // The result is ignored, so a missing WHERE still counts as a match.
    WhereClause(b, l + 1);
    return true;
  }

  // GroupByClause?
  private static boolean Subselect_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "Subselect_3")) return false;
    GroupByClause(b, l + 1);
    return true;
  }

  // HavingClause?
  private static boolean Subselect_4(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "Subselect_4")) return false;
    HavingClause(b, l + 1);
    return true;
  }

  // OrderByClause?
  private static boolean Subselect_5(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "Subselect_5")) return false;
    OrderByClause(b, l + 1);
    return true;
  }

  /* SubselectFromClause ::= FROM SubselectIdentificationVariableDeclaration (COMMA SubselectIdentificationVariableDeclaration)* {pin=1} */
  public static boolean SubselectFromClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SubselectFromClause")) return false;
    if (!nextTokenIs(b, DQL_FROM)) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_SUBSELECT_FROM_CLAUSE, null);
    boolean r, p;
    r = consumeToken(b, DQL_FROM);
    // Once FROM is consumed the rule is pinned. It returns true from here on, even when the
    // declarations after it are broken.
    p = r; // pin = "FROM"
    r = r && report_error_(b, SubselectIdentificationVariableDeclaration(b, l + 1));
    // p is tested before the list and r after it, so the comma list still parses after a bad first
    // declaration. Writing "r && ..." instead would skip the list.
    r = p && SubselectFromClause_2(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  // (COMMA SubselectIdentificationVariableDeclaration)*
  private static boolean SubselectFromClause_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SubselectFromClause_2")) return false;
    int c = current_position_(b);
    while (true) {
      if (!SubselectFromClause_2_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "SubselectFromClause_2", c)) break;
      c = current_position_(b);
    }
    return true;
  }

  // COMMA SubselectIdentificationVariableDeclaration
  private static boolean SubselectFromClause_2_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SubselectFromClause_2_0")) return false;
    PsiBuilder.Marker m = enter_section_(b);
    boolean r;
    r = consumeToken(b, DQL_COMMA);
    r = r && SubselectIdentificationVariableDeclaration(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* SubselectIdentificationVariableDeclaration ::= IdentificationVariableDeclaration */
  public static boolean SubselectIdentificationVariableDeclaration(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SubselectIdentificationVariableDeclaration")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_SUBSELECT_IDENTIFICATION_VARIABLE_DECLARATION, "<subselect identification variable declaration>");
    boolean r;
    r = IdentificationVariableDeclaration(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* UpdateClause ::= UPDATE AbstractSchemaName AS? AliasIdentificationVariable SET UpdateItem (COMMA UpdateItem)* {pin=1} */
  public static boolean UpdateClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "UpdateClause")) return false;
    if (!nextTokenIs(b, DQL_UPDATE)) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_UPDATE_CLAUSE, null);
    boolean r, p;
    r = consumeToken(b, DQL_UPDATE);
    p = r; // pin = "UPDATE"
    r = r && report_error_(b, AbstractSchemaName(b, l + 1));
    // After the UPDATE pin each step runs whenever p holds, whatever earlier steps returned, and
    // report_error_ wraps every step except the trailing list. For "UPDATE User u SET u.name =
    // 'x', u.age = 3": UPDATE pins, AS is skipped, u is the alias, then two UpdateItem nodes
    // follow.
    r = p && report_error_(b, UpdateClause_2(b, l + 1)) && r;
    r = p && report_error_(b, AliasIdentificationVariable(b, l + 1)) && r;
    r = p && report_error_(b, consumeToken(b, DQL_SET)) && r;
    r = p && report_error_(b, UpdateItem(b, l + 1)) && r;
    r = p && UpdateClause_6(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  // AS?
  private static boolean UpdateClause_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "UpdateClause_2")) return false;
    consumeToken(b, DQL_AS);
    return true;
  }

  // (COMMA UpdateItem)*
  private static boolean UpdateClause_6(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "UpdateClause_6")) return false;
    int c = current_position_(b);
    while (true) {
      if (!UpdateClause_6_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "UpdateClause_6", c)) break;
      c = current_position_(b);
    }
    return true;
  }

  // COMMA UpdateItem
  private static boolean UpdateClause_6_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "UpdateClause_6_0")) return false;
    PsiBuilder.Marker m = enter_section_(b);
    boolean r;
    r = consumeToken(b, DQL_COMMA);
    r = r && UpdateItem(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* UpdateItem ::= SingleValuedPathExpression OP_EQ NewValue {pin=1} */
  public static boolean UpdateItem(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "UpdateItem")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_UPDATE_ITEM, "<update item>");
    boolean r, p;
    r = SingleValuedPathExpression(b, l + 1);
    // Pinned after the path. "u.name" followed by something other than = still returns true as an
    // update item, and NewValue is still attempted.
    p = r; // pin = 1
    r = r && report_error_(b, consumeToken(b, DQL_OP_EQ));
    r = p && NewValue(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  /* UpdateStatement ::= UpdateClause WhereClause? */
  public static boolean UpdateStatement(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "UpdateStatement")) return false;
    if (!nextTokenIs(b, DQL_UPDATE)) return false;
    PsiBuilder.Marker m = enter_section_(b);
    boolean r;
    // Because UpdateClause returns true once UPDATE is consumed, the statement is taken even when
    // the clause body is malformed.
    r = UpdateClause(b, l + 1);
    r = r && UpdateStatement_1(b, l + 1);
    exit_section_(b, m, DQL_UPDATE_STATEMENT, r);
    return r;
  }

  // WhereClause?
  private static boolean UpdateStatement_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "UpdateStatement_1")) return false;
    WhereClause(b, l + 1);
    return true;
  }

  /* WhenClause ::= WHEN ConditionalExpression THEN ScalarExpression {pin("WHEN":1)} */
  public static boolean WhenClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "WhenClause")) return false;
    if (!nextTokenIs(b, DQL_WHEN)) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_WHEN_CLAUSE, null);
    boolean r, p;
    r = consumeToken(b, DQL_WHEN);
    p = r; // pin = "WHEN"
    r = r && report_error_(b, ConditionalExpression(b, l + 1));
    r = p && report_error_(b, consumeToken(b, DQL_THEN)) && r;
    // THEN and ScalarExpression are attempted even if the condition failed, because p is true
    // after WHEN.
    r = p && ScalarExpression(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  /* WhereClause ::= WHERE ConditionalExpression {pin("WHERE":1)} */
  public static boolean WhereClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "WhereClause")) return false;
    if (!nextTokenIs(b, DQL_WHERE)) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_WHERE_CLAUSE, null);
    boolean r, p;
    r = consumeToken(b, DQL_WHERE);
    p = r; // pin = "WHERE"
    // The condition is the only element after the pin, so it is not wrapped in report_error_. The
    // rule still returns true through p when the condition fails.
    r = r && ConditionalExpression(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    return r || p;
  }

  // ----------------------------- names and values -----------------------------

  /* aliased_name ::= identifier COLON identifier */
  public static boolean aliased_name(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "aliased_name")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_ALIASED_NAME, "<aliased name>");
    boolean r;
    // Both sides use the same identifier rule, so "App:User" yields two identifier nodes around
    // COLON.
    r = identifier(b, l + 1);
    r = r && consumeToken(b, DQL_COLON);
    r = r && identifier(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* customFunctionName ::= functionName */
  public static boolean customFunctionName(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "customFunctionName")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_CUSTOM_FUNCTION_NAME, "<custom function name>");
    boolean r;
    r = functionName(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* fully_qualified_name ::= namespaceReferenceExpression? identifier */
  public static boolean fully_qualified_name(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "fully_qualified_name")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_FULLY_QUALIFIED_NAME, "<fully qualified name>");
    boolean r;
    // The namespace prefix may be empty. In "App\Entity\User", "App\" and "Entity\" are taken as
    // prefix segments. "User" has no following BACKSLASH, so it is left for the identifier.
    r = fully_qualified_name_0(b, l + 1);
    r = r && identifier(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // namespaceReferenceExpression?
  private static boolean fully_qualified_name_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "fully_qualified_name_0")) return false;
    namespaceReferenceExpression(b, l + 1);
    return true;
  }

  /* identifier ::= identifierOrToken */
  public static boolean identifier(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "identifier")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_IDENTIFIER, "<identifier>");
    boolean r;
    r = identifierOrToken(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* integer ::= NUMBER */
  public static boolean integer(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "integer")) return false;
    // Only a NUMBER token becomes an integer; anything else is rejected before a marker is opened.
    if (!nextTokenIs(b, DQL_NUMBER)) return false;
    PsiBuilder.Marker m = enter_section_(b);
    boolean r;
    r = consumeToken(b, DQL_NUMBER);
    exit_section_(b, m, DQL_INTEGER, r);
    return r;
  }

  /* namespaceReferenceExpression ::= (identifier BACKSLASH)* */
  public static boolean namespaceReferenceExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "namespaceReferenceExpression")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_NAMESPACE_REFERENCE_EXPRESSION, "<namespace reference expression>");
    // Always returns true, also with zero segments. Callers cannot tell an empty prefix from a
    // present one by the result.
    int c = current_position_(b);
    while (true) {
      if (!namespaceReferenceExpression_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "namespaceReferenceExpression", c)) break;
      c = current_position_(b);
    }
    exit_section_(b, l, m, true, false, null);
    return true;
  }

  // identifier BACKSLASH
  private static boolean namespaceReferenceExpression_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "namespaceReferenceExpression_0")) return false;
    PsiBuilder.Marker m = enter_section_(b);
    boolean r;
    r = identifier(b, l + 1);
    r = r && consumeToken(b, DQL_BACKSLASH);
    exit_section_(b, m, null, r);
    return r;
  }

  // ----------------------------- root -----------------------------

  /* root ::= SelectStatement | UpdateStatement | DeleteStatement */
  static boolean root(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "root")) return false;
    boolean r;
    // The statement kind is chosen by trying each alternative in turn. UpdateStatement checks for
    // UPDATE before consuming anything, so on other input it leaves the tokens for
    // DeleteStatement. root opens no marker, so it adds no node of its own.
    r = SelectStatement(b, l + 1);
    if (!r) r = UpdateStatement(b, l + 1);
    if (!r) r = DeleteStatement(b, l + 1);
    return r;
  }

}
