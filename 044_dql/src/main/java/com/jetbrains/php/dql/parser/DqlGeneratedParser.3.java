package com.jetbrains.php.dql.parser;
import com.intellij.lang.LightPsiParser;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilder.Marker;
import com.intellij.lang.PsiParser;

import static com.jetbrains.php.dql.DqlTypes.*;
import static com.jetbrains.php.dql.parser.DqlParserUtil.*;

public class DqlGeneratedParser implements PsiParser, LightPsiParser {

  // FunctionsReturningStrings | FunctionsReturningNumerics | FunctionsReturningDateTime
  public static boolean FunctionDeclaration(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionDeclaration"))
      return false;
    boolean r;
    // The section gives a successful match a DQL_FUNCTION_DECLARATION node. The label names what
    // was expected when nothing matches.
    Marker m = enter_section_(b, l, 0, DQL_FUNCTION_DECLARATION, "<function declaration>");
    r = FunctionsReturningStrings(b, l + 1);
    if (!r) r = FunctionsReturningNumerics(b, l + 1);
    if (!r) r = FunctionsReturningDateTime(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // CURRENT_DATE | CURRENT_TIME | CURRENT_TIMESTAMP | DATE_ADD(...) | DATE_SUB(...) | CustomFunctionReturningDateTime
  public static boolean FunctionsReturningDateTime(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningDateTime")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_FUNCTIONS_RETURNING_DATE_TIME, "<functions returning date time>");
    r = consumeToken(b, DQL_CURRENT_DATE);
    if (!r) r = consumeToken(b, DQL_CURRENT_TIME);
    if (!r) r = consumeToken(b, DQL_CURRENT_TIMESTAMP);
    if (!r) r = FunctionsReturningDateTime_3(b, l + 1);
    if (!r) r = FunctionsReturningDateTime_4(b, l + 1);
    // The custom rule is tried only after every keyword form has failed. Keeping it last stops it
    // from taking input that a built-in form would accept.
    if (!r) r = CustomFunctionReturningDateTime(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // DATE_ADD LEFT_PAREN ArithmeticPrimary COMMA ArithmeticPrimary COMMA StringPrimary RIGHT_PAREN
  private static boolean FunctionsReturningDateTime_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningDateTime_3")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Both DATE_ADD and LEFT_PAREN must match. If a later step fails, exit_section_ is given a
    // false result and the section is discarded, so the caller's next alternative starts from the
    // same token.
    r = consumeTokens(b, 0, DQL_DATE_ADD, DQL_LEFT_PAREN);
    r = r && ArithmeticPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_COMMA);
    r = r && ArithmeticPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_COMMA);
    r = r && StringPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // DATE_SUB LEFT_PAREN ArithmeticPrimary COMMA ArithmeticPrimary COMMA StringPrimary RIGHT_PAREN
  private static boolean FunctionsReturningDateTime_4(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningDateTime_4")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // This has the same shape as DATE_ADD: two ArithmeticPrimary operands, then a StringPrimary,
    // all inside parentheses.
    r = consumeTokens(b, 0, DQL_DATE_SUB, DQL_LEFT_PAREN);
    r = r && ArithmeticPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_COMMA);
    r = r && ArithmeticPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_COMMA);
    r = r && StringPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // LENGTH | LOCATE | ABS | SQRT | MOD | SIZE | DATE_DIFF | BIT_AND | BIT_OR | CustomFunctionReturningNumeric
  public static boolean FunctionsReturningNumerics(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningNumerics")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_FUNCTIONS_RETURNING_NUMERICS, "<functions returning numerics>");
    // Each built-in form starts with its own keyword, so at most one of them can get past its
    // first token.
    r = FunctionsReturningNumerics_0(b, l + 1);
    if (!r) r = FunctionsReturningNumerics_1(b, l + 1);
    if (!r) r = FunctionsReturningNumerics_2(b, l + 1);
    if (!r) r = FunctionsReturningNumerics_3(b, l + 1);
    if (!r) r = FunctionsReturningNumerics_4(b, l + 1);
    if (!r) r = FunctionsReturningNumerics_5(b, l + 1);
    if (!r) r = FunctionsReturningNumerics_6(b, l + 1);
    if (!r) r = FunctionsReturningNumerics_7(b, l + 1);
    if (!r) r = FunctionsReturningNumerics_8(b, l + 1);
    if (!r) r = CustomFunctionReturningNumeric(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // LENGTH LEFT_PAREN StringPrimary RIGHT_PAREN
  private static boolean FunctionsReturningNumerics_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningNumerics_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeTokens(b, 0, DQL_LENGTH, DQL_LEFT_PAREN);
    r = r && StringPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // LOCATE LEFT_PAREN StringPrimary COMMA StringPrimary FunctionsReturningNumerics_1_5_0? RIGHT_PAREN
  private static boolean FunctionsReturningNumerics_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningNumerics_1")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeTokens(b, 0, DQL_LOCATE, DQL_LEFT_PAREN);
    r = r && StringPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_COMMA);
    r = r && StringPrimary(b, l + 1);
    // The optional third argument always returns true here. LOCATE(a, b) and LOCATE(a, b, n) both
    // reach RIGHT_PAREN.
    r = r && FunctionsReturningNumerics_1_5(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // FunctionsReturningNumerics_1_5_0?
  private static boolean FunctionsReturningNumerics_1_5(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningNumerics_1_5")) return false;
    // The result is ignored on purpose so a missing element does not fail the enclosing sequence.
    FunctionsReturningNumerics_1_5_0(b, l + 1);
    return true;
  }

  // COMMA SimpleArithmeticExpression
  private static boolean FunctionsReturningNumerics_1_5_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningNumerics_1_5_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // A COMMA with no expression after it fails this section and gives the comma back. The
    // enclosing rule then fails at RIGHT_PAREN and does not accept a dangling comma.
    r = consumeToken(b, DQL_COMMA);
    r = r && SimpleArithmeticExpression(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // ABS LEFT_PAREN SimpleArithmeticExpression RIGHT_PAREN
  private static boolean FunctionsReturningNumerics_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningNumerics_2")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeTokens(b, 0, DQL_ABS, DQL_LEFT_PAREN);
    r = r && SimpleArithmeticExpression(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // SQRT LEFT_PAREN SimpleArithmeticExpression RIGHT_PAREN
  private static boolean FunctionsReturningNumerics_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningNumerics_3")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeTokens(b, 0, DQL_SQRT, DQL_LEFT_PAREN);
    r = r && SimpleArithmeticExpression(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // MOD LEFT_PAREN SimpleArithmeticExpression COMMA SimpleArithmeticExpression RIGHT_PAREN
  private static boolean FunctionsReturningNumerics_4(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningNumerics_4")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeTokens(b, 0, DQL_MOD, DQL_LEFT_PAREN);
    r = r && SimpleArithmeticExpression(b, l + 1);
    r = r && consumeToken(b, DQL_COMMA);
    r = r && SimpleArithmeticExpression(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // SIZE LEFT_PAREN CollectionValuedPathExpression RIGHT_PAREN
  private static boolean FunctionsReturningNumerics_5(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningNumerics_5")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeTokens(b, 0, DQL_SIZE, DQL_LEFT_PAREN);
    r = r && CollectionValuedPathExpression(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // DATE_DIFF LEFT_PAREN ArithmeticPrimary COMMA ArithmeticPrimary RIGHT_PAREN
  private static boolean FunctionsReturningNumerics_6(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningNumerics_6")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeTokens(b, 0, DQL_DATE_DIFF, DQL_LEFT_PAREN);
    r = r && ArithmeticPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_COMMA);
    r = r && ArithmeticPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // BIT_AND LEFT_PAREN ArithmeticPrimary COMMA ArithmeticPrimary RIGHT_PAREN
  private static boolean FunctionsReturningNumerics_7(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningNumerics_7")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeTokens(b, 0, DQL_BIT_AND, DQL_LEFT_PAREN);
    r = r && ArithmeticPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_COMMA);
    r = r && ArithmeticPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // BIT_OR LEFT_PAREN ArithmeticPrimary COMMA ArithmeticPrimary RIGHT_PAREN
  private static boolean FunctionsReturningNumerics_8(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningNumerics_8")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeTokens(b, 0, DQL_BIT_OR, DQL_LEFT_PAREN);
    r = r && ArithmeticPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_COMMA);
    r = r && ArithmeticPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // CONCAT | SUBSTRING | TRIM | LOWER | FunctionsReturningStrings_4 | FunctionsReturningStrings_5 | CustomFunctionReturningString
  public static boolean FunctionsReturningStrings(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings")) return false;
    boolean r;
    // Order as in FunctionDeclaration applies here: keyword forms first and the custom rule last.
    Marker m = enter_section_(b, l, 0, DQL_FUNCTIONS_RETURNING_STRINGS, "<functions returning strings>");
    r = FunctionsReturningStrings_0(b, l + 1);
    if (!r) r = FunctionsReturningStrings_1(b, l + 1);
    if (!r) r = FunctionsReturningStrings_2(b, l + 1);
    if (!r) r = FunctionsReturningStrings_3(b, l + 1);
    if (!r) r = FunctionsReturningStrings_4(b, l + 1);
    if (!r) r = FunctionsReturningStrings_5(b, l + 1);
    if (!r) r = CustomFunctionReturningString(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // CONCAT LEFT_PAREN StringPrimary COMMA StringPrimary RIGHT_PAREN
  private static boolean FunctionsReturningStrings_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeTokens(b, 0, DQL_CONCAT, DQL_LEFT_PAREN);
    r = r && StringPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_COMMA);
    r = r && StringPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // SUBSTRING LEFT_PAREN StringPrimary COMMA SimpleArithmeticExpression FunctionsReturningStrings_1_5_0? RIGHT_PAREN
  private static boolean FunctionsReturningStrings_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_1")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeTokens(b, 0, DQL_SUBSTRING, DQL_LEFT_PAREN);
    r = r && StringPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_COMMA);
    r = r && SimpleArithmeticExpression(b, l + 1);
    // SUBSTRING takes a string and a start expression. A third expression, the length, is
    // optional: SUBSTRING(s, 1) and SUBSTRING(s, 1, 3) both parse.
    r = r && FunctionsReturningStrings_1_5(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // FunctionsReturningStrings_1_5_0?
  private static boolean FunctionsReturningStrings_1_5(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_1_5")) return false;
    FunctionsReturningStrings_1_5_0(b, l + 1);
    return true;
  }

  // COMMA SimpleArithmeticExpression
  private static boolean FunctionsReturningStrings_1_5_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_1_5_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, DQL_COMMA);
    r = r && SimpleArithmeticExpression(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // TRIM LEFT_PAREN FunctionsReturningStrings_2_2_0? StringPrimary RIGHT_PAREN
  private static boolean FunctionsReturningStrings_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_2")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeTokens(b, 0, DQL_TRIM, DQL_LEFT_PAREN);
    // The whole trim specification is optional, so TRIM(s) parses with only StringPrimary inside
    // the parentheses.
    r = r && FunctionsReturningStrings_2_2(b, l + 1);
    r = r && StringPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // FunctionsReturningStrings_2_2_0?
  private static boolean FunctionsReturningStrings_2_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_2_2")) return false;
    FunctionsReturningStrings_2_2_0(b, l + 1);
    return true;
  }

  // (LEADING|TRAILING|BOTH)? CHAR? FROM
  private static boolean FunctionsReturningStrings_2_2_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_2_2_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Both leading parts are optional, but FROM is required once this block is entered.
    // TRIM(LEADING FROM s) parses. With TRIM(LEADING s), FROM is missing, so the block is rolled
    // back and StringPrimary then sees LEADING.
    r = FunctionsReturningStrings_2_2_0_0(b, l + 1);
    r = r && FunctionsReturningStrings_2_2_0_1(b, l + 1);
    r = r && consumeToken(b, DQL_FROM);
    exit_section_(b, m, null, r);
    return r;
  }

  // (LEADING|TRAILING|BOTH)?
  private static boolean FunctionsReturningStrings_2_2_0_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_2_2_0_0")) return false;
    // The side and CHAR are independent. FROM alone, CHAR FROM and BOTH CHAR FROM are all
    // accepted.
    FunctionsReturningStrings_2_2_0_0_0(b, l + 1);
    return true;
  }

  // LEADING|TRAILING|BOTH
  private static boolean FunctionsReturningStrings_2_2_0_0_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_2_2_0_0_0")) return false;
    // This has no section marker because each alternative is a single token and nothing is
    // consumed on a mismatch.
    boolean r;
    r = consumeToken(b, DQL_LEADING);
    if (!r) r = consumeToken(b, DQL_TRAILING);
    if (!r) r = consumeToken(b, DQL_BOTH);
    return r;
  }

  // CHAR?
  private static boolean FunctionsReturningStrings_2_2_0_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_2_2_0_1")) return false;
    // An absent CHAR is allowed, so the return value is always true.
    consumeToken(b, DQL_CHAR);
    return true;
  }

  // LOWER LEFT_PAREN StringPrimary RIGHT_PAREN
  private static boolean FunctionsReturningStrings_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_3")) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeTokens(b, 0, DQL_LOWER, DQL_LEFT_PAREN);
    r = r && StringPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

}
