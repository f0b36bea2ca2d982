package com.jetbrains.php.dql.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LightPsiParser;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.dql.DqlTypes;

@SuppressWarnings({"SimplifiableIfStatement", "UnusedAssignment"})
public class DqlGeneratedParser implements PsiParser, LightPsiParser {

    @Override
    public ASTNode parse(IElementType t, PsiBuilder b) {
        // parseLight must finish first, because getTreeBuilt returns the tree only after the root
        // marker has been closed.
        parseLight(t, b);
        return b.getTreeBuilt();
    }

    @Override
    public void parseLight(IElementType t, PsiBuilder b) {
        // The adapted builder replaces the given one, and every rule below receives the adapted
        // instance.
        b = DqlParserUtil.adapt_builder_(t, b, this, null);
        // The root section opens at depth 0. Rules start at depth 1 through parse_root_, and each
        // nested call adds 1 for the recursion guards.
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, 0, 1, null);
        boolean r;
        r = parse_root_(t, b);
        // Runs after parse_root_ so the root marker encloses everything the rules consumed.
        DqlParserUtil.exit_section_(b, 0, m, t, r, true, DqlParserUtil.TRUE_CONDITION);
    }

    protected boolean parse_root_(final IElementType t, final PsiBuilder b) {
        return parse_root_(t, b, 0);
    }

    static boolean parse_root_(final IElementType t, final PsiBuilder b, final int l) {
        // root starts at l + 1, the same depth step every rule uses when calling its children.
        return root(b, l + 1);
    }

    /* ********************************************************** */
    // aliased_name | fully_qualified_name
    public static boolean AbstractSchemaName(final PsiBuilder b, final int l) {
        // Every rule checks depth first. A false from the guard reaches callers like an ordinary
        // non-match.
        if (!DqlParserUtil.recursion_guard_(b, l, "AbstractSchemaName")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_ABSTRACT_SCHEMA_NAME, "<abstract schema name>");
        // aliased_name is tried first, and fully_qualified_name only when it fails.
        r = aliased_name(b, l + 1);
        if (!r) r = fully_qualified_name(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    /* ********************************************************** */
    // ( AVG | MAX | MIN | SUM | COUNT ) LPARENT DISTINCT? SimpleArithmeticExpression RPARENT
    public static boolean AggregateExpression(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "AggregateExpression")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_AGGREGATE_EXPRESSION, "<aggregate expression>");
        // Steps run in order and stop at the first failure. "COUNT(DISTINCT u.id)" takes the
        // keyword, "(", the optional DISTINCT, the argument and ")".
        r = AggregateExpression_0(b, l + 1);
        r = r && DqlParserUtil.consumeToken(b, DqlTypes.DQL_LEFT_PAREN);
        r = r && AggregateExpression_2(b, l + 1);
        r = r && SimpleArithmeticExpression(b, l + 1);
        r = r && DqlParserUtil.consumeToken(b, DqlTypes.DQL_RIGHT_PAREN);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    // AVG | MAX | MIN | SUM | COUNT
    private static boolean AggregateExpression_0(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "AggregateExpression_0")) return false;
        boolean r;
        // Exactly one of the five keywords, tried in this order. The first match ends the choice.
        r = DqlParserUtil.consumeToken(b, DqlTypes.DQL_AVG);
        if (!r) r = DqlParserUtil.consumeToken(b, DqlTypes.DQL_MAX);
        if (!r) r = DqlParserUtil.consumeToken(b, DqlTypes.DQL_MIN);
        if (!r) r = DqlParserUtil.consumeToken(b, DqlTypes.DQL_SUM);
        if (!r) r = DqlParserUtil.consumeToken(b, DqlTypes.DQL_COUNT);
        return r;
    }

    // DISTINCT?
    private static boolean AggregateExpression_2(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "AggregateExpression_2")) return false;
        // The result is ignored, so a missing DISTINCT never fails the rule.
        DqlParserUtil.consumeToken(b, DqlTypes.DQL_DISTINCT);
        return true;
    }

    /* ********************************************************** */
    // identifier
    public static boolean AliasIdentificationVariable(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "AliasIdentificationVariable")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_ALIAS_IDENTIFICATION_VARIABLE, "<alias identification variable>");
        r = identifier(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    /* ********************************************************** */
    // !(FROM) identifier
    public static boolean AliasResultVariable(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "AliasResultVariable")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_ALIAS_RESULT_VARIABLE, "<alias result variable>");
        r = AliasResultVariable_0(b, l + 1);
        // identifier is read only after the FROM check has passed.
        r = r && identifier(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    // !(FROM)
    private static boolean AliasResultVariable_0(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "AliasResultVariable_0")) return false;
        boolean r;
        // 16: negative lookahead section
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 16);
        // Succeeds only when the next token is not FROM, so in "SELECT u FROM User u" the FROM
        // after "u" is never read as a result alias.
        r = !DqlParserUtil.consumeToken(b, DqlTypes.DQL_FROM);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    /* ********************************************************** */
    // SimpleArithmeticExpression | LPARENT Subselect RPARENT
    public static boolean ArithmeticExpression(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "ArithmeticExpression")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_ARITHMETIC_EXPRESSION, "<arithmetic expression>");
        // SimpleArithmeticExpression is tried first. The parenthesised Subselect branch is reached
        // only when it fails.
        r = SimpleArithmeticExpression(b, l + 1);
        if (!r) r = ArithmeticExpression_1(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    // LPARENT Subselect RPARENT
    private static boolean ArithmeticExpression_1(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "ArithmeticExpression_1")) return false;
        boolean r;
        // A marker of its own groups "(", Subselect and ")" into one unit for this alternative.
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
        r = DqlParserUtil.consumeToken(b, DqlTypes.DQL_LEFT_PAREN);
        r = r && Subselect(b, l + 1);
        r = r && DqlParserUtil.consumeToken(b, DqlTypes.DQL_RIGHT_PAREN);
        DqlParserUtil.exit_section_(b, m, null, r);
        return r;
    }

    /* ********************************************************** */
    // (PLUS | MINUS)? ArithmeticPrimary
    public static boolean ArithmeticFactor(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "ArithmeticFactor")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_ARITHMETIC_FACTOR, "<arithmetic factor>");
        // A factor takes at most one sign, so "--x" fails here while "-(-x)" parses through the
        // parenthesised primary.
        r = ArithmeticFactor_0(b, l + 1);
        r = r && ArithmeticPrimary(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    // (PLUS | MINUS)?
    private static boolean ArithmeticFactor_0(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "ArithmeticFactor_0")) return false;
        // The result is ignored, so with no sign the factor is just the primary.
        ArithmeticFactor_0_0(b, l + 1);
        return true;
    }

    // PLUS | MINUS
    private static boolean ArithmeticFactor_0_0(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "ArithmeticFactor_0_0")) return false;
        boolean r;
        r = DqlParserUtil.consumeToken(b, DqlTypes.DQL_OP_PLUS);
        if (!r) r = DqlParserUtil.consumeToken(b, DqlTypes.DQL_OP_MINUS);
        return r;
    }

    /* ********************************************************** */
    // AggregateExpression | CaseExpression | FunctionsReturningNumerics | FunctionsReturningStrings | FunctionsReturningDateTime | SingleValuedPathExpression | Literal | LPARENT SimpleArithmeticExpression RPARENT | IdentificationVariable | ResultVariable | InputParameter
    public static boolean ArithmeticPrimary(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "ArithmeticPrimary")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_ARITHMETIC_PRIMARY, "<arithmetic primary>");
        // Alternatives are tried in this order and the first success wins, so moving one changes
        // which node a shared prefix produces.
        r = AggregateExpression(b, l + 1);
        if (!r) r = CaseExpression(b, l + 1);
        if (!r) r = FunctionsReturningNumerics(b, l + 1);
        if (!r) r = FunctionsReturningStrings(b, l + 1);
        if (!r) r = FunctionsReturningDateTime(b, l + 1);
        // Tried before IdentificationVariable, so a dotted path such as "u.age" is matched whole.
        // If the bare variable came first, it would match "u" alone and this rule would stop
        // before the dot.
        if (!r) r = SingleValuedPathExpression(b, l + 1);
        if (!r) r = Literal(b, l + 1);
        if (!r) r = ArithmeticPrimary_7(b, l + 1);
        if (!r) r = IdentificationVariable(b, l + 1);
        if (!r) r = ResultVariable(b, l + 1);
        if (!r) r = InputParameter(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    // LPARENT SimpleArithmeticExpression RPARENT
    private static boolean ArithmeticPrimary_7(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "ArithmeticPrimary_7")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
        r = DqlParserUtil.consumeToken(b, DqlTypes.DQL_LEFT_PAREN);
        r = r && SimpleArithmeticExpression(b, l + 1);
        r = r && DqlParserUtil.consumeToken(b, DqlTypes.DQL_RIGHT_PAREN);
        DqlParserUtil.exit_section_(b, m, null, r);
        return r;
    }

    /* ********************************************************** */
    // ArithmeticFactor ( ( MULT | DIV ) ArithmeticFactor )*
    public static boolean ArithmeticTerm(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "ArithmeticTerm")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_ARITHMETIC_TERM, "<arithmetic term>");
        r = ArithmeticFactor(b, l + 1);
        r = r && ArithmeticTerm_1(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    // ( ( MULT | DIV ) ArithmeticFactor )*
    private static boolean ArithmeticTerm_1(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "ArithmeticTerm_1")) return false;
        // Zero or more "* factor" or "/ factor" pairs, read left to right. "a * b / c" is one
        // factor followed by two passes. The loop ends at the first pass that fails, and even zero
        // passes returns true.
        while (true) {
            int c = DqlParserUtil.current_position_(b);
            if (!ArithmeticTerm_1_0(b, l + 1)) break;
            // The position c, taken before each pass, lets this guard stop the loop when a pass
            // succeeds without consuming tokens. Such a pass would otherwise repeat forever.
            if (!DqlParserUtil.empty_element_parsed_guard_(b, "ArithmeticTerm_1", c)) break;
        }
        return true;
    }

    // ( MULT | DIV ) ArithmeticFactor
    private static boolean ArithmeticTerm_1_0(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "ArithmeticTerm_1_0")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
        r = ArithmeticTerm_1_0_0(b, l + 1);
        r = r && ArithmeticFactor(b, l + 1);
        DqlParserUtil.exit_section_(b, m, null, r);
        return r;
    }

    // MULT | DIV
    private static boolean ArithmeticTerm_1_0_0(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "ArithmeticTerm_1_0_0")) return false;
        boolean r;
        r = DqlParserUtil.consumeToken(b, DqlTypes.DQL_OP_MUL);
        if (!r) r = DqlParserUtil.consumeToken(b, DqlTypes.DQL_OP_DIV);
        return r;
    }

    /* ********************************************************** */
    // CollectionValuedPathExpression | SingleValuedAssociationPathExpression
    public static boolean AssociationPathExpression(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "AssociationPathExpression")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_ASSOCIATION_PATH_EXPRESSION, "<association path expression>");
        // The collection-valued form is tried first; the single-valued form runs only when it
        // fails.
        r = CollectionValuedPathExpression(b, l + 1);
        if (!r) r = SingleValuedAssociationPathExpression(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    /* ********************************************************** */
    // ArithmeticExpression NOT? BETWEEN ArithmeticExpression AND ArithmeticExpression
    public static boolean BetweenExpression(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "BetweenExpression")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_BETWEEN_EXPRESSION, "<between expression>");
        // Three ArithmeticExpressions. "x NOT BETWEEN 1 AND 5" gives x, the optional NOT, then 1
        // and 5, and the AND between them is consumed by this rule as the separator.
        r = ArithmeticExpression(b, l + 1);
        r = r && BetweenExpression_1(b, l + 1);
        r = r && DqlParserUtil.consumeToken(b, DqlTypes.DQL_BETWEEN);
        r = r && ArithmeticExpression(b, l + 1);
        r = r && DqlParserUtil.consumeToken(b, DqlTypes.DQL_AND);
        r = r && ArithmeticExpression(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    // NOT?
    private static boolean BetweenExpression_1(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "BetweenExpression_1")) return false;
        // The result is ignored, so NOT is optional.
        DqlParserUtil.consumeToken(b, DqlTypes.DQL_NOT);
        return true;
    }

    /* ********************************************************** */
    // BooleanPrimary | LPARENT Subselect RPARENT
    public static boolean BooleanExpression(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "BooleanExpression")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_BOOLEAN_EXPRESSION, "<boolean expression>");
        // "(" Subselect ")" is tried only when BooleanPrimary fails.
        r = BooleanPrimary(b, l + 1);
        if (!r) r = BooleanExpression_1(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    // LPARENT Subselect RPARENT
    private static boolean BooleanExpression_1(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "BooleanExpression_1")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
        r = DqlParserUtil.consumeToken(b, DqlTypes.DQL_LEFT_PAREN);
        r = r && Subselect(b, l + 1);
        r = r && DqlParserUtil.consumeToken(b, DqlTypes.DQL_RIGHT_PAREN);
        DqlParserUtil.exit_section_(b, m, null, r);
        return r;
    }

    /* ********************************************************** */
    // StateFieldPathExpression | boolean | InputParameter
    public static boolean BooleanPrimary(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "BooleanPrimary")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_BOOLEAN_PRIMARY, "<boolean primary>");
        // Order: a state field path, then a BOOLEAN token, then an input parameter.
        r = StateFieldPathExpression(b, l + 1);
        if (!r) r = DqlParserUtil.consumeToken(b, DqlTypes.DQL_BOOLEAN);
        if (!r) r = InputParameter(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    /* ********************************************************** */
    // GeneralCaseExpression | SimpleCaseExpression | CoalesceExpression | NullIfExpression
    public static boolean CaseExpression(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "CaseExpression")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_CASE_EXPRESSION, "<case expression>");
        // The first form that succeeds is kept, so order matters where two forms could start the
        // same way.
        r = GeneralCaseExpression(b, l + 1);
        if (!r) r = SimpleCaseExpression(b, l + 1);
        if (!r) r = CoalesceExpression(b, l + 1);
        if (!r) r = NullIfExpression(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    /* ********************************************************** */
    // StateFieldPathExpression
    public static boolean CaseOperand(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "CaseOperand")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_CASE_OPERAND, "<case operand>");
        r = StateFieldPathExpression(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    /* ********************************************************** */
    // COALESCE LPARENT ScalarExpression ( COMMA ScalarExpression )* RPARENT
    public static boolean CoalesceExpression(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "CoalesceExpression")) return false;
        // Cheap check of the first token before any marker is opened. Without COALESCE here the
        // rule returns false at once.
        if (!DqlParserUtil.nextTokenIs(b, DqlTypes.DQL_COALESCE)) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
        // Consumes the keyword and the opening parenthesis together. At least one ScalarExpression
        // must follow, so "COALESCE()" does not match.
        r = DqlParserUtil.consumeTokens(b, 0, new IElementType[]{DqlTypes.DQL_COALESCE, DqlTypes.DQL_LEFT_PAREN});
        r = r && ScalarExpression(b, l + 1);
        r = r && CoalesceExpression_3(b, l + 1);
        r = r && DqlParserUtil.consumeToken(b, DqlTypes.DQL_RIGHT_PAREN);
        DqlParserUtil.exit_section_(b, m, DqlTypes.DQL_COALESCE_EXPRESSION, r);
        return r;
    }

    // ( COMMA ScalarExpression )*
    private static boolean CoalesceExpression_3(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "CoalesceExpression_3")) return false;
        // "COALESCE(a, b, c)" runs two passes, one for each comma.
        while (true) {
            int c = DqlParserUtil.current_position_(b);
            if (!CoalesceExpression_3_0(b, l + 1)) break;
            // Same guard: a pass that consumes nothing ends the loop.
            if (!DqlParserUtil.empty_element_parsed_guard_(b, "CoalesceExpression_3", c)) break;
        }
        return true;
    }

    // COMMA ScalarExpression
    private static boolean CoalesceExpression_3_0(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "CoalesceExpression_3_0")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
        r = DqlParserUtil.consumeToken(b, DqlTypes.DQL_COMMA);
        r = r && ScalarExpression(b, l + 1);
        DqlParserUtil.exit_section_(b, m, null, r);
        return r;
    }

    /* ********************************************************** */
    // EntityExpression NOT? MEMBER OF? CollectionValuedPathExpression
    public static boolean CollectionMemberExpression(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "CollectionMemberExpression")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_COLLECTION_MEMBER_EXPRESSION, "<collection member expression>");
        // Both "e MEMBER u.groups" and "e NOT MEMBER OF u.groups" match, since NOT and OF are each
        // optional.
        r = EntityExpression(b, l + 1);
        r = r && CollectionMemberExpression_1(b, l + 1);
        r = r && DqlParserUtil.consumeToken(b, DqlTypes.DQL_MEMBER);
        r = r && CollectionMemberExpression_3(b, l + 1);
        r = r && CollectionValuedPathExpression(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    // NOT?
    private static boolean CollectionMemberExpression_1(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "CollectionMemberExpression_1")) return false;
        DqlParserUtil.consumeToken(b, DqlTypes.DQL_NOT);
        return true;
    }

    // OF?
    private static boolean CollectionMemberExpression_3(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "CollectionMemberExpression_3")) return false;
        DqlParserUtil.consumeToken(b, DqlTypes.DQL_OF);
        return true;
    }

    /* ********************************************************** */
    // FieldIdentificationVariable
    public static boolean CollectionValuedAssociationField(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "CollectionValuedAssociationField")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_COLLECTION_VALUED_ASSOCIATION_FIELD, "<collection valued association field>");
        r = FieldIdentificationVariable(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    /* ********************************************************** */
    // IdentificationVariable DOT CollectionValuedAssociationField
    public static boolean CollectionValuedPathExpression(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "CollectionValuedPathExpression")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_COLLECTION_VALUED_PATH_EXPRESSION, "<collection valued path expression>");
        // Exactly one DOT. "u.groups" matches, and a longer path stops after the first field.
        r = IdentificationVariable(b, l + 1);
        r = r && DqlParserUtil.consumeToken(b, DqlTypes.DQL_DOT);
        r = r && CollectionValuedAssociationField(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    /* ********************************************************** */
    // ArithmeticExpression ComparisonOperator ComparisonExpression_2
    public static boolean ComparisonExpression(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "ComparisonExpression")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_COMPARISON_EXPRESSION, "<comparison expression>");
        // Left side, operator, then right side. Any failure skips the remaining steps and the rule
        // returns false.
        r = ArithmeticExpression(b, l + 1);
        r = r && ComparisonOperator(b, l + 1);
        r = r && ComparisonExpression_2(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

}
