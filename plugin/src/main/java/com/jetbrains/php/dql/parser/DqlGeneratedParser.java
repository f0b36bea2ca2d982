/*
 * Parses Doctrine Query Language text by recursive descent into a PsiBuilder tree. parse and
 * parseLight open a root marker and call root, which tries SelectStatement, UpdateStatement and
 * DeleteStatement in turn; each grammar rule is a static method that returns whether it matched
 * and calls its sub-rules with the nesting level l raised by one. Methods with a numeric suffix
 * hold the inner parts of one rule: choices, optional items and repeated groups. The only state
 * shared across calls is the builder b, whose position each rule advances on success and, through
 * enter_section_ and exit_section_, rewinds on failure so that the next alternative starts at the
 * same token. Most rules start with a recursion_guard_ check on l.
 */
package com.jetbrains.php.dql.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LightPsiParser;
import com.intellij.lang.PsiBuilder.Marker;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.dql.DqlTypes;

import static com.jetbrains.php.dql.DqlTypes.*;
import static com.jetbrains.php.dql.parser.DqlParserUtil.*;

/**
 * The suppressions cover two patterns in this class: the running result r is reassigned through
 * chains such as r = r && next(...), and some methods initialise r to false and then overwrite it
 * at once.
 */
@SuppressWarnings({"SimplifiableIfStatement", "UnusedAssignment"})
public class DqlGeneratedParser implements PsiParser, LightPsiParser {

    @Override
    public ASTNode parse(IElementType t, PsiBuilder b) {
        // parseLight does all the work against b; the tree only exists once its root marker has
        // been closed, which is why getTreeBuilt is called after it and not before.
        parseLight(t, b);
        // Returns the finished root node. A query that root could not match still reaches this
        // line, because the root marker was closed in parseLight whatever r was.
        return b.getTreeBuilt();
    }

    @Override
    public void parseLight(IElementType t, PsiBuilder b) {
        // adapt_builder_ may hand back a different builder than the one passed in, so b is
        // replaced here and every later call, including the root marker below, uses the returned
        // one.
        b = DqlParserUtil.adapt_builder_(t, b, this, null);
        // Opens the outermost marker at level 0 before any rule runs, so that everything root
        // consumes, and whatever it leaves, ends up under a single node.
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, 0, 1, null);
        boolean r;
        // r is false when none of the three statement kinds matched at the first token; the root
        // marker below is closed either way.
        r = parse_root_(t, b);
        // Closes the root marker with the element type t handed to parse, so the top node always
        // has type t whichever statement rule matched. The trailing arguments tell the section how
        // to treat tokens left after root, so trailing text still lands inside the tree instead of
        // being dropped.
        DqlParserUtil.exit_section_(b, 0, m, t, r, true, DqlParserUtil.TRUE_CONDITION);
    }

    protected boolean parse_root_(final IElementType t, final PsiBuilder b) {
        // Starts the level count at 0; root itself then runs at level 1, and each nested rule adds
        // one more.
        return parse_root_(t, b, 0);
    }

    static boolean parse_root_(final IElementType t, final PsiBuilder b, final int l) {
        // The static form takes no parser instance, so it can be reached without one; the
        // protected instance method above delegates to it.
        return root(b, l + 1);
    }

    /* ********************************************************** */
    // aliased_name | fully_qualified_name
    public static boolean AbstractSchemaName(final PsiBuilder b, final int l) {
        // Rule methods here open the same way: recursion_guard_ checks the nesting level l, which
        // each nested call raises by one, and when the check fails the rule reports no match
        // before touching the builder.
        if (!DqlParserUtil.recursion_guard_(b, l, "AbstractSchemaName")) return false;
        boolean r;
        // Opens a section that will become a DQL_ABSTRACT_SCHEMA_NAME node if the rule matches;
        // the angle-bracket text names the rule in error messages when it does not.
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_ABSTRACT_SCHEMA_NAME, "<abstract schema name>");
        // The aliased form is tried first because it needs a colon: for Shop:Order it consumes all
        // three tokens, while for a plain Order it fails at the missing COLON and is rewound.
        r = aliased_name(b, l + 1);
        // Reached for names without a colon, such as Order or App\Entity\Order, which
        // fully_qualified_name reads as an optional namespace prefix plus a final identifier.
        if (!r) r = fully_qualified_name(b, l + 1);
        // On success the section becomes the node; on failure it is rolled back to where it
        // opened, which is what lets each caller try its next alternative from the same token.
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    /* ********************************************************** */
    // ( AVG | MAX | MIN | SUM | COUNT ) LPARENT DISTINCT? SimpleArithmeticExpression RPARENT
    public static boolean AggregateExpression(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "AggregateExpression")) return false;
        boolean r;
        // For COUNT(DISTINCT u.id) the pieces are taken in order: function keyword, left
        // parenthesis, optional DISTINCT, one arithmetic argument, right parenthesis; any missing
        // piece makes the whole aggregate fail and be rewound.
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_AGGREGATE_EXPRESSION, "<aggregate expression>");
        r = AggregateExpression_0(b, l + 1);
        r = r && DqlParserUtil.consumeToken(b, DqlTypes.DQL_LEFT_PAREN);
        r = r && AggregateExpression_2(b, l + 1);
        // The argument is a SimpleArithmeticExpression, which also covers a bare identification
        // variable such as u in COUNT(u) and a dotted path such as u.id, since both are arithmetic
        // primaries.
        r = r && SimpleArithmeticExpression(b, l + 1);
        r = r && DqlParserUtil.consumeToken(b, DqlTypes.DQL_RIGHT_PAREN);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    // AVG | MAX | MIN | SUM | COUNT
    private static boolean AggregateExpression_0(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "AggregateExpression_0")) return false;
        boolean r;
        // The five keywords are distinct tokens, so at most one of these calls can match and the
        // order among them does not change the result.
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
        // The result of the consume is ignored and true is returned, so a missing DISTINCT never
        // fails the aggregate.
        DqlParserUtil.consumeToken(b, DqlTypes.DQL_DISTINCT);
        return true;
    }

    /* ********************************************************** */
    // identifier
    public static boolean AliasIdentificationVariable(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "AliasIdentificationVariable")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_ALIAS_IDENTIFICATION_VARIABLE, "<alias identification variable>");
        // Takes any identifier; no check here keeps the alias distinct from other names.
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
        // The negative lookahead stops the alias slot from taking FROM, whatever the identifier
        // rule accepts. Without it, in SELECT u FROM User u the alias slot after u could take FROM
        // and the FROM clause would no longer start where SelectStatement expects it.
        r = AliasResultVariable_0(b, l + 1);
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
        // r is true only when the next token is not FROM; inside the lookahead section the token
        // is not kept either way, so identifier below still starts at the same position.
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
        // Plain arithmetic is tried first; for (SELECT ...) the parenthesised form inside
        // ArithmeticPrimary opens the parenthesis but cannot reach a closing one after SELECT, so
        // it is rewound.
        r = SimpleArithmeticExpression(b, l + 1);
        // Reached only for a parenthesised subquery that the arithmetic branch could not take, as
        // in (SELECT MAX(p.price) FROM Product p).
        if (!r) r = ArithmeticExpression_1(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    // LPARENT Subselect RPARENT
    private static boolean ArithmeticExpression_1(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "ArithmeticExpression_1")) return false;
        boolean r;
        // A section with no element type: it builds no node and only provides rollback if the
        // three-part sequence fails midway, for example after consuming the left parenthesis.
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
        r = DqlParserUtil.consumeToken(b, DqlTypes.DQL_LEFT_PAREN);
        r = r && Subselect(b, l + 1);
        r = r && DqlParserUtil.consumeToken(b, DqlTypes.DQL_RIGHT_PAREN);
        // Closing with a null type keeps the matched tokens directly under the enclosing
        // ArithmeticExpression node instead of adding a wrapper.
        DqlParserUtil.exit_section_(b, m, null, r);
        return r;
    }

    /* ********************************************************** */
    // (PLUS | MINUS)? ArithmeticPrimary
    public static boolean ArithmeticFactor(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "ArithmeticFactor")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_ARITHMETIC_FACTOR, "<arithmetic factor>");
        // The optional sign always succeeds, so the factor's outcome depends only on the primary;
        // -u.price gives a factor holding OP_MINUS and the path u.price.
        r = ArithmeticFactor_0(b, l + 1);
        // Only one sign is read here and ArithmeticPrimary has no sign of its own, so a second
        // sign needs parentheses: -(-5) parses, - -5 does not.
        r = r && ArithmeticPrimary(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    // (PLUS | MINUS)?
    private static boolean ArithmeticFactor_0(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "ArithmeticFactor_0")) return false;
        // The sign's result is discarded so that a factor without a sign still succeeds.
        ArithmeticFactor_0_0(b, l + 1);
        return true;
    }

    // PLUS | MINUS
    private static boolean ArithmeticFactor_0_0(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "ArithmeticFactor_0_0")) return false;
        boolean r;
        // PLUS and MINUS are distinct tokens, so at most one can match.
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
        // Keyword-led forms such as aggregates, CASE and the named functions are tried before the
        // identifier-based forms, so COUNT(u) is read as an aggregate rather than the identifier
        // COUNT.
        r = AggregateExpression(b, l + 1);
        if (!r) r = CaseExpression(b, l + 1);
        if (!r) r = FunctionsReturningNumerics(b, l + 1);
        if (!r) r = FunctionsReturningStrings(b, l + 1);
        if (!r) r = FunctionsReturningDateTime(b, l + 1);
        // A path is tried before the bare IdentificationVariable below; in the other order u.id
        // would match only u and leave .id behind for the caller to fail on.
        if (!r) r = SingleValuedPathExpression(b, l + 1);
        // Literal covers strings, chars, integers, floats and booleans, so 'abc', 42 and TRUE all
        // stop here.
        if (!r) r = Literal(b, l + 1);
        // A parenthesised sub-expression such as (a + b) is tried after Literal; if its closing
        // parenthesis is missing it is rewound and the remaining alternatives are tried.
        if (!r) r = ArithmeticPrimary_7(b, l + 1);
        // A bare identifier such as u, reached only once no path, function or literal matched at
        // this token.
        if (!r) r = IdentificationVariable(b, l + 1);
        if (!r) r = ResultVariable(b, l + 1);
        // Input parameters start with COLON or QUEST, which no earlier alternative consumes as its
        // first token, so :id and ?1 fall through to here.
        if (!r) r = InputParameter(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    // LPARENT SimpleArithmeticExpression RPARENT
    private static boolean ArithmeticPrimary_7(final PsiBuilder b, final int l) {
        // Parentheses here enclose arithmetic only; a subquery in parentheses is handled by
        // ArithmeticExpression_1 instead.
        if (!DqlParserUtil.recursion_guard_(b, l, "ArithmeticPrimary_7")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
        r = DqlParserUtil.consumeToken(b, DqlTypes.DQL_LEFT_PAREN);
        // Returns to the top of arithmetic precedence, so (1 + 2) * 3 groups the addition first.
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
        // Multiplication and division bind tighter than addition: in 1 + 2 * 3,
        // SimpleArithmeticExpression takes the term 1, stops at +, and then reads 2 * 3 as one
        // whole term.
        r = ArithmeticFactor(b, l + 1);
        // The repeated part always returns true, so a single factor such as 2 is already a
        // complete term.
        r = r && ArithmeticTerm_1(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    // ( ( MULT | DIV ) ArithmeticFactor )*
    private static boolean ArithmeticTerm_1(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "ArithmeticTerm_1")) return false;
        // Each pass reads one operator and factor; 2 * 3 / 4 succeeds on * 3, then on / 4, then
        // fails on the next token and stops with both pairs kept.
        while (true) {
            // The position is taken at the start of every pass so the guard below can tell whether
            // that pass consumed anything.
            int c = DqlParserUtil.current_position_(b);
            if (!ArithmeticTerm_1_0(b, l + 1)) break;
            // Stops the loop if a successful pass did not move the position, which would otherwise
            // repeat forever.
            if (!DqlParserUtil.empty_element_parsed_guard_(b, "ArithmeticTerm_1", c)) break;
        }
        // Zero repetitions are fine, so this part succeeds even when no operator follows.
        return true;
    }

    // ( MULT | DIV ) ArithmeticFactor
    private static boolean ArithmeticTerm_1_0(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "ArithmeticTerm_1_0")) return false;
        boolean r;
        // The section undoes a consumed operator whose factor then fails, as in 2 * ), leaving the
        // * for the caller to see.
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
        // MUL and DIV are distinct tokens; at most one can match.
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
        // u.groups has the same shape, identifier DOT identifier, in both alternatives, so the
        // collection form is tried first and the single-valued one only if it fails.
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
        // In u.age BETWEEN 18 AND 30, the first arithmetic stops at BETWEEN because BETWEEN is
        // neither an operator nor a primary continuation.
        r = ArithmeticExpression(b, l + 1);
        r = r && BetweenExpression_1(b, l + 1);
        r = r && DqlParserUtil.consumeToken(b, DqlTypes.DQL_BETWEEN);
        // The lower bound stops at AND since AND is not + or -, so the AND below is the BETWEEN
        // separator rather than the conditional AND of ConditionalTerm.
        r = r && ArithmeticExpression(b, l + 1);
        r = r && DqlParserUtil.consumeToken(b, DqlTypes.DQL_AND);
        // The upper bound ends where arithmetic ends, so in ... AND 30 AND u.x = 1 the second AND
        // is left for ConditionalTerm.
        r = r && ArithmeticExpression(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    // NOT?
    private static boolean BetweenExpression_1(final PsiBuilder b, final int l) {
        // NOT BETWEEN is supported by this optional token; its absence is not an error.
        if (!DqlParserUtil.recursion_guard_(b, l, "BetweenExpression_1")) return false;
        DqlParserUtil.consumeToken(b, DqlTypes.DQL_NOT);
        return true;
    }

    /* ********************************************************** */
    // BooleanPrimary | LPARENT Subselect RPARENT
    public static boolean BooleanExpression(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "BooleanExpression")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DqlTypes.DQL_BOOLEAN_EXPRESSION, "<boolean expression>");
        // A boolean primary is tried first; a parenthesised subquery is only considered when that
        // fails.
        r = BooleanPrimary(b, l + 1);
        // Uses the same left-parenthesis, Subselect, right-parenthesis sequence as the arithmetic
        // and date forms, each with its own copy.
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
        // A path such as u.active is tried before the literal, so a dotted field name wins over
        // anything after it.
        r = StateFieldPathExpression(b, l + 1);
        // DQL_BOOLEAN is the single token the lexer produces for both TRUE and FALSE in any letter
        // case.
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
        // CASE WHEN ... is tried first; for CASE u.status WHEN ... the general form fails at once
        // because WhenClause requires WHEN right after CASE, is rewound, and SimpleCaseExpression
        // re-reads from CASE.
        r = GeneralCaseExpression(b, l + 1);
        if (!r) r = SimpleCaseExpression(b, l + 1);
        // COALESCE and NULLIF each check their keyword before opening a section, so for other
        // tokens these last two alternatives cost only a lookahead.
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
        // A case operand may only be a field path such as u.status, not an arbitrary expression.
        r = StateFieldPathExpression(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    /* ********************************************************** */
    // COALESCE LPARENT ScalarExpression ( COMMA ScalarExpression )* RPARENT
    public static boolean CoalesceExpression(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "CoalesceExpression")) return false;
        // The keyword check before the section means a non-COALESCE token leaves without any
        // marker being created.
        if (!DqlParserUtil.nextTokenIs(b, DqlTypes.DQL_COALESCE)) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
        // COALESCE and the left parenthesis are taken as a pair; if either is missing the sequence
        // fails and the section below rewinds it.
        r = DqlParserUtil.consumeTokens(b, 0, new IElementType[]{DqlTypes.DQL_COALESCE, DqlTypes.DQL_LEFT_PAREN});
        r = r && ScalarExpression(b, l + 1);
        // Extra arguments are optional, so COALESCE(u.nick) with one argument parses as well as
        // COALESCE(u.nick, u.name, 'anon').
        r = r && CoalesceExpression_3(b, l + 1);
        r = r && DqlParserUtil.consumeToken(b, DqlTypes.DQL_RIGHT_PAREN);
        // The node type is given at exit here rather than at entry, so the COALESCE_EXPRESSION
        // node is made only once the full sequence has matched.
        DqlParserUtil.exit_section_(b, m, DqlTypes.DQL_COALESCE_EXPRESSION, r);
        return r;
    }

    // ( COMMA ScalarExpression )*
    private static boolean CoalesceExpression_3(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "CoalesceExpression_3")) return false;
        // Each pass reads one comma and one argument; a trailing comma with no argument fails that
        // pass and is rewound, which leaves the comma for the RIGHT_PAREN check and fails the
        // whole call.
        while (true) {
            int c = DqlParserUtil.current_position_(b);
            if (!CoalesceExpression_3_0(b, l + 1)) break;
            if (!DqlParserUtil.empty_element_parsed_guard_(b, "CoalesceExpression_3", c)) break;
        }
        return true;
    }

    // COMMA ScalarExpression
    private static boolean CoalesceExpression_3_0(final PsiBuilder b, final int l) {
        if (!DqlParserUtil.recursion_guard_(b, l, "CoalesceExpression_3_0")) return false;
        boolean r;
        PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
        // Comma and argument are one unit, so a stray comma never stays consumed on its own.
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
        // For :user MEMBER OF g.users, the entity is an input parameter; for u MEMBER g.users the
        // OF keyword is omitted, which is accepted.
        r = EntityExpression(b, l + 1);
        r = r && CollectionMemberExpression_1(b, l + 1);
        r = r && DqlParserUtil.consumeToken(b, DqlTypes.DQL_MEMBER);
        r = r && CollectionMemberExpression_3(b, l + 1);
        // The right-hand side must be a dotted collection path such as g.users; a bare identifier
        // there makes the expression fail.
        r = r && CollectionValuedPathExpression(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }

    // NOT?
    private static boolean CollectionMemberExpression_1(final PsiBuilder b, final int l) {
        // Optional NOT, as in :user NOT MEMBER OF g.users.
        if (!DqlParserUtil.recursion_guard_(b, l, "CollectionMemberExpression_1")) return false;
        DqlParserUtil.consumeToken(b, DqlTypes.DQL_NOT);
        return true;
    }

    // OF?
    private static boolean CollectionMemberExpression_3(final PsiBuilder b, final int l) {
        // The OF keyword is optional after MEMBER.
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
        // A collection field is any identifier; nothing checks that the field is actually a
        // collection.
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
        // Requires exactly one dot: u.groups matches, while a bare u fails at DQL_DOT and is
        // rewound.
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
        // For u.age >= 18: the left arithmetic reads u.age, the operator rule reads >=, and the
        // right side reads 18; if the operator is missing, as in u.age BETWEEN ..., the whole
        // comparison is rewound for the next alternative.
        r = ArithmeticExpression(b, l + 1);
        r = r && ComparisonOperator(b, l + 1);
        // The right side allows a quantified subquery as well as arithmetic, so u.age > ALL
        // (SELECT ...) is accepted.
        r = r && ComparisonExpression_2(b, l + 1);
        DqlParserUtil.exit_section_(b, l, m, r, false, null);
        return r;
    }



  // QuantifiedExpression | ArithmeticExpression
  private static boolean ComparisonExpression_2(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ComparisonExpression_2")) return false;
    boolean r;
    // ALL, ANY or SOME must be followed by a parenthesised subquery; any other token fails here
    // quickly and arithmetic is tried.
    r = QuantifiedExpression(b, l + 1);
    if (!r) r = ArithmeticExpression(b, l + 1);
    return r;
  }

  /* ********************************************************** */
  // OP_EQ | OP_LT | OP_LE | OP_NE | OP_GT | OP_GE | OP_NE2
  public static boolean ComparisonOperator(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ComparisonOperator")) return false;
    boolean r;
    // The node wraps exactly one operator token; no operator is built from two tokens.
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_COMPARISON_OPERATOR, "<comparison operator>");
    // Each operator is a separate token type from the lexer, so at most one of these consumes can
    // match.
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
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_CONDITIONAL_EXPRESSION, "<conditional expression>");
    // OR binds looser than AND: a OR b AND c is one term a, then OR with the term b AND c.
    r = ConditionalTerm(b, l + 1);
    // The OR list always succeeds, so a single term is already a complete condition.
    r = r && ConditionalExpression_1(b, l + 1);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  // (OR ConditionalTerm)*
  private static boolean ConditionalExpression_1(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ConditionalExpression_1")) return false;
    // This loop takes the position once before starting and refreshes it after each successful
    // pass; the guard below still compares against the start of the current pass.
    int c = DqlParserUtil.current_position_(b);
    while (true) {
      if (!ConditionalExpression_1_0(b, l + 1)) break;
      // Stops the loop if a pass succeeded without consuming input, which would otherwise repeat
      // forever.
      if (!DqlParserUtil.empty_element_parsed_guard_(b, "ConditionalExpression_1", c)) break;
      c = DqlParserUtil.current_position_(b);
    }
    return true;
  }

  // OR ConditionalTerm
  private static boolean ConditionalExpression_1_0(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ConditionalExpression_1_0")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
    // OR and its following term are one unit; OR followed by nothing valid is rewound so the OR
    // stays unconsumed.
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
    // NOT is read here before the primary, so NOT u.a = 1 negates the comparison and NOT EXISTS
    // (...) reaches ExistsExpression with NOT already consumed.
    r = ConditionalFactor_0(b, l + 1);
    r = r && ConditionalPrimary(b, l + 1);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  // [NOT]
  private static boolean ConditionalFactor_0(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ConditionalFactor_0")) return false;
    // At most one NOT is read here; a second NOT is left to the primary.
    DqlParserUtil.consumeToken(b, DQL_NOT);
    return true;
  }

  /* ********************************************************** */
  // SimpleConditionalExpression | '(' ConditionalExpression ')'
  public static boolean ConditionalPrimary(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ConditionalPrimary")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_CONDITIONAL_PRIMARY, "<conditional primary>");
    // Simple conditions are tried first; a parenthesised condition such as (u.a = 1 OR u.b = 2)
    // fails each of them, since the arithmetic parentheses cannot close before =, and is rewound
    // for the branch below.
    r = SimpleConditionalExpression(b, l + 1);
    // Parenthesised conditions recurse into ConditionalExpression, so nesting depth is limited
    // only by the recursion guard.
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
    // Returns to the lowest precedence level, letting OR appear inside the parentheses.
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
    // A term is one or more factors joined by AND.
    r = ConditionalFactor(b, l + 1);
    r = r && ConditionalTerm_1(b, l + 1);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  // (AND ConditionalFactor)*
  private static boolean ConditionalTerm_1(PsiBuilder b, int l) {
    // Same loop shape as ConditionalExpression_1: the position is refreshed only after a
    // successful pass.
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
    // AND and its factor are one unit; an AND with no valid factor after it is rewound.
    r = DqlParserUtil.consumeToken(b, DQL_AND);
    r = r && ConditionalFactor(b, l + 1);
    DqlParserUtil.exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // customFunctionName '(' (ScalarExpression (COMMA ScalarExpression)*)? ')'
  static boolean CustomFunction(PsiBuilder b, int l) {
    // There is no keyword lookahead here because the name comes from customFunctionName, so this
    // sequence is tried for any token that reaches it.
    if (!DqlParserUtil.recursion_guard_(b, l, "CustomFunction")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
    // If customFunctionName fails, nothing is consumed and the rule fails at once.
    r = customFunctionName(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_LEFT_PAREN);
    // The argument list is optional, so a zero-argument call such as F() is accepted.
    r = r && CustomFunction_2(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_RIGHT_PAREN);
    DqlParserUtil.exit_section_(b, m, null, r);
    return r;
  }

  // (ScalarExpression (COMMA ScalarExpression)*)?
  private static boolean CustomFunction_2(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "CustomFunction_2")) return false;
    // The argument list's result is discarded so that an empty list still succeeds.
    CustomFunction_2_0(b, l + 1);
    return true;
  }

  // ScalarExpression (COMMA ScalarExpression)*
  private static boolean CustomFunction_2_0(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "CustomFunction_2_0")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
    // The first argument is required once the list starts; later ones come from the comma loop.
    r = ScalarExpression(b, l + 1);
    r = r && CustomFunction_2_0_1(b, l + 1);
    DqlParserUtil.exit_section_(b, m, null, r);
    return r;
  }

  // (COMMA ScalarExpression)*
  private static boolean CustomFunction_2_0_1(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "CustomFunction_2_0_1")) return false;
    // Same loop shape as the other comma lists: position refreshed after each successful pass.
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
    // Comma plus argument as one unit; F(a,) fails that pass, leaving the comma, so RIGHT_PAREN
    // fails the call.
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
    // The three CustomFunctionReturning rules wrap the same CustomFunction and differ only in node
    // type, so the node type for a custom call depends on which caller reached it first.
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
    // In ArithmeticPrimary, FunctionsReturningNumerics comes before FunctionsReturningStrings, so
    // a custom call parsed there is wrapped as a numeric function.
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
    // In FunctionDeclaration and StringPrimary, FunctionsReturningStrings comes first, so a custom
    // call parsed there is wrapped as a string function.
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
    // A date-time primary is tried before the parenthesised subquery.
    r = DateTimePrimary(b, l + 1);
    // Shares the parenthesised subquery form with the arithmetic and string expressions, each
    // having its own copy.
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
    // A field path such as u.createdAt is tried first.
    r = StateFieldPathExpression(b, l + 1);
    if (!r) r = InputParameter(b, l + 1);
    // Date-time functions such as CURRENT_DATE and DATE_ADD(...) come after input parameters,
    // which start with COLON or QUEST.
    if (!r) r = FunctionsReturningDateTime(b, l + 1);
    // An aggregate such as MAX(u.createdAt) counts as a date-time primary too.
    if (!r) r = AggregateExpression(b, l + 1);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // DELETE FROM? AbstractSchemaName AS? AliasIdentificationVariable
  public static boolean DeleteClause(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "DeleteClause")) return false;
    // The keyword check rejects anything but DELETE before a section is opened.
    if (!DqlParserUtil.nextTokenIs(b, DQL_DELETE)) return false;
    boolean r, p;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_DELETE_CLAUSE, null);
    // DELETE is the pin: once it is consumed, p stays true for the rest of the clause.
    r = DqlParserUtil.consumeToken(b, DQL_DELETE);
    p = r; // pin = 1
    // report_error_ records an error for a failed item while letting the sequence continue; the
    // optional FROM always succeeds here.
    r = r && DqlParserUtil.report_error_(b, DeleteClause_1(b, l + 1));
    // From here each item runs when p is true, even after an earlier failure, so DELETE FROM 123
    // still tries the alias and reports errors inside the clause instead of abandoning it.
    r = p && DqlParserUtil.report_error_(b, AbstractSchemaName(b, l + 1)) && r;
    r = p && DqlParserUtil.report_error_(b, DeleteClause_3(b, l + 1)) && r;
    // The alias is required; DELETE FROM User u and DELETE User u both parse, while DELETE FROM
    // User fails at this step.
    r = p && AliasIdentificationVariable(b, l + 1) && r;
    // Passing p tells the section that a pinned clause with errors is kept rather than rolled
    // back.
    DqlParserUtil.exit_section_(b, l, m, r, p, null);
    // Returning r || p reports success once DELETE was seen, so DeleteStatement goes on to its
    // optional WHERE clause even after an error inside the clause.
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
    // Checks DELETE before opening a section, so UPDATE and SELECT input leaves without any marker
    // work.
    if (!DqlParserUtil.nextTokenIs(b, DQL_DELETE)) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b);
    r = DeleteClause(b, l + 1);
    r = r && DeleteStatement_1(b, l + 1);
    // The DQL_DELETE_STATEMENT node is only made when DeleteClause reported success, which
    // includes a pinned clause with errors.
    DqlParserUtil.exit_section_(b, m, DQL_DELETE_STATEMENT, r);
    return r;
  }

  // [WhereClause]
  private static boolean DeleteStatement_1(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "DeleteStatement_1")) return false;
    // WHERE is optional; its result is ignored.
    WhereClause(b, l + 1);
    return true;
  }

  /* ********************************************************** */
  // FieldIdentificationVariable
  public static boolean EmbeddedClassStateField(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "EmbeddedClassStateField")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_EMBEDDED_CLASS_STATE_FIELD, "<embedded class state field>");
    // An embedded field name is any identifier; the DOT after it is consumed by StateField_0_0.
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
    // For u.groups IS NOT EMPTY: path, IS, optional NOT, EMPTY. NullComparisonExpression is tried
    // earlier and fails at EMPTY where it wanted NULL, so it is rewound and this rule re-reads
    // from u.groups.
    r = CollectionValuedPathExpression(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_IS);
    r = r && EmptyCollectionComparisonExpression_2(b, l + 1);
    // EMPTY must close the expression; without it the rule fails as a whole.
    r = r && DqlParserUtil.consumeToken(b, DQL_EMPTY);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  // [NOT]
  private static boolean EmptyCollectionComparisonExpression_2(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "EmptyCollectionComparisonExpression_2")) return false;
    // Optional NOT between IS and EMPTY.
    DqlParserUtil.consumeToken(b, DQL_NOT);
    return true;
  }

  /* ********************************************************** */
  // SingleValuedAssociationPathExpression | SimpleEntityExpression
  public static boolean EntityExpression(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "EntityExpression")) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_ENTITY_EXPRESSION, "<entity expression>");
    // A dotted association path is tried first; a bare identifier or input parameter falls through
    // to SimpleEntityExpression.
    r = SingleValuedAssociationPathExpression(b, l + 1);
    if (!r) r = SimpleEntityExpression(b, l + 1);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // [NOT] EXISTS '(' Subselect ')'
  public static boolean ExistsExpression(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "ExistsExpression")) return false;
    // Rejects early unless the next token is EXISTS or NOT, the only two tokens that can start
    // this rule.
    if (!DqlParserUtil.nextTokenIs(b, "<exists expression>", DQL_EXISTS, DQL_NOT)) return false;
    boolean r;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_EXISTS_EXPRESSION, "<exists expression>");
    // NOT is optional here; when ConditionalFactor has already taken NOT, the next token is EXISTS
    // and this reads nothing.
    r = ExistsExpression_0(b, l + 1);
    // EXISTS and the left parenthesis are required as a pair.
    r = r && DqlParserUtil.consumeTokens(b, 0, DQL_EXISTS, DQL_LEFT_PAREN);
    // The subquery must start with SELECT.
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
    // Any identifier can name a field; no validation happens at parse time.
    r = identifier(b, l + 1);
    DqlParserUtil.exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // FROM IdentificationVariableDeclaration (COMMA IdentificationVariableDeclaration)*
  public static boolean FromClause(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "FromClause")) return false;
    // Checks FROM before opening a section.
    if (!DqlParserUtil.nextTokenIs(b, DQL_FROM)) return false;
    boolean r, p;
    PsiBuilder.Marker m = DqlParserUtil.enter_section_(b, l, 0, DQL_FROM_CLAUSE, null);
    r = DqlParserUtil.consumeToken(b, DQL_FROM);
    // FROM is the pin: once consumed, the clause is kept even if its declarations have errors.
    p = r; // pin = 1
    // The first declaration is required; report_error_ records the error if it fails, while the
    // comma list is still tried.
    r = r && DqlParserUtil.report_error_(b, IdentificationVariableDeclaration(b, l + 1));
    // FROM User u, Group g reads the second declaration through the comma loop.
    r = p && FromClause_2(b, l + 1) && r;
    DqlParserUtil.exit_section_(b, l, m, r, p, null);
    // Returning true once FROM was seen lets SelectStatement go on to WHERE, GROUP BY and later
    // clauses after an error in FROM.
    return r || p;
  }

  // (COMMA IdentificationVariableDeclaration)*
  private static boolean FromClause_2(PsiBuilder b, int l) {
    if (!DqlParserUtil.recursion_guard_(b, l, "FromClause_2")) return false;
    // Same loop shape as the other comma lists: position refreshed after each successful pass.
    int c = DqlParserUtil.current_position_(b);
    while (true) {
      if (!FromClause_2_0(b, l + 1)) break;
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
    // Comma and declaration are read as one unit.
    r = DqlParserUtil.consumeToken(b, DQL_COMMA);
    r = r && IdentificationVariableDeclaration(b, l + 1);
    DqlParserUtil.exit_section_(b, m, null, r);
    return r;
  }



  // FunctionsReturningStrings | FunctionsReturningNumerics | FunctionsReturningDateTime
  public static boolean FunctionDeclaration(PsiBuilder b, int l) {
    // Used where any function kind may appear, such as select items, ORDER BY items and IS NULL
    // operands.
    if (!recursion_guard_(b, l, "FunctionDeclaration"))
      return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_FUNCTION_DECLARATION, "<function declaration>");
    // Strings are tried first here, so a custom function call reached through this rule is wrapped
    // as a string function.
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
    // CURRENT_DATE, CURRENT_TIME and CURRENT_TIMESTAMP are bare keywords and take no parentheses.
    r = consumeToken(b, DQL_CURRENT_DATE);
    if (!r) r = consumeToken(b, DQL_CURRENT_TIME);
    if (!r) r = consumeToken(b, DQL_CURRENT_TIMESTAMP);
    // DATE_ADD and DATE_SUB share one shape: DATE_ADD(u.created, 1, 'day') has two arithmetic
    // primaries and a string primary.
    if (!r) r = FunctionsReturningDateTime_3(b, l + 1);
    if (!r) r = FunctionsReturningDateTime_4(b, l + 1);
    // A custom function is the last resort, after every named date-time form has failed.
    if (!r) r = CustomFunctionReturningDateTime(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // DATE_ADD LEFT_PAREN ArithmeticPrimary COMMA ArithmeticPrimary COMMA StringPrimary RIGHT_PAREN
  private static boolean FunctionsReturningDateTime_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningDateTime_3")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // The keyword and the left parenthesis are required as a pair; a lone DATE_ADD with no
    // parenthesis fails and is rewound.
    r = consumeTokens(b, 0, DQL_DATE_ADD, DQL_LEFT_PAREN);
    // Arguments are ArithmeticPrimary, not full arithmetic, so DATE_ADD(u.created, 1 + 1, 'day')
    // fails at + unless the sum is parenthesised.
    r = r && ArithmeticPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_COMMA);
    r = r && ArithmeticPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_COMMA);
    // The unit argument is a StringPrimary, such as a string literal or a parameter.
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
    // Same shape as DATE_ADD, with DATE_SUB as the leading keyword.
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
    // Each named numeric function starts with its own keyword, so all but the matching alternative
    // fail on their first token.
    r = FunctionsReturningNumerics_0(b, l + 1);
    if (!r) r = FunctionsReturningNumerics_1(b, l + 1);
    if (!r) r = FunctionsReturningNumerics_2(b, l + 1);
    if (!r) r = FunctionsReturningNumerics_3(b, l + 1);
    if (!r) r = FunctionsReturningNumerics_4(b, l + 1);
    if (!r) r = FunctionsReturningNumerics_5(b, l + 1);
    if (!r) r = FunctionsReturningNumerics_6(b, l + 1);
    if (!r) r = FunctionsReturningNumerics_7(b, l + 1);
    if (!r) r = FunctionsReturningNumerics_8(b, l + 1);
    // Custom numeric functions are tried last, after all named forms.
    if (!r) r = CustomFunctionReturningNumeric(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // LENGTH LEFT_PAREN StringPrimary RIGHT_PAREN
  private static boolean FunctionsReturningNumerics_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningNumerics_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // LENGTH takes exactly one string primary.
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
    // LOCATE('a', u.name) takes two string primaries; an optional third argument follows.
    r = consumeTokens(b, 0, DQL_LOCATE, DQL_LEFT_PAREN);
    r = r && StringPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_COMMA);
    r = r && StringPrimary(b, l + 1);
    // The optional comma-and-arithmetic group lets LOCATE('a', u.name, 2) give a starting
    // position.
    r = r && FunctionsReturningNumerics_1_5(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // FunctionsReturningNumerics_1_5_0?
  private static boolean FunctionsReturningNumerics_1_5(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningNumerics_1_5")) return false;
    // Optional part: its result is ignored so a two-argument LOCATE still succeeds.
    FunctionsReturningNumerics_1_5_0(b, l + 1);
    return true;
  }

  // COMMA SimpleArithmeticExpression
  private static boolean FunctionsReturningNumerics_1_5_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningNumerics_1_5_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Comma and arithmetic as one unit; a trailing comma with nothing valid after it is rewound.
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
    // ABS takes one full arithmetic expression, so ABS(u.a - u.b) is accepted.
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
    // SQRT takes one full arithmetic expression.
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
    // MOD takes two arithmetic expressions separated by a comma.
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
    // SIZE takes a collection path such as u.groups, not an arithmetic value.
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
    // DATE_DIFF takes two arithmetic primaries; compound arguments need parentheses.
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
    // BIT_AND and BIT_OR take two arithmetic primaries each.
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
    // Same two-primary shape as BIT_AND.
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
    Marker m = enter_section_(b, l, 0, DQL_FUNCTIONS_RETURNING_STRINGS, "<functions returning strings>");
    // Each named string function checks its keyword first; the custom function is tried only after
    // all of them fail.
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
    // CONCAT takes exactly two string primaries here; CONCAT(a, b, c) fails at the second comma.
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
    // SUBSTRING(u.name, 1) needs a string and a start; the length is optional.
    r = consumeTokens(b, 0, DQL_SUBSTRING, DQL_LEFT_PAREN);
    r = r && StringPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_COMMA);
    r = r && SimpleArithmeticExpression(b, l + 1);
    // Optional length: SUBSTRING(u.name, 1, 3) reads the third argument through this group.
    r = r && FunctionsReturningStrings_1_5(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // FunctionsReturningStrings_1_5_0?
  private static boolean FunctionsReturningStrings_1_5(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_1_5")) return false;
    // Optional part; its result is discarded.
    FunctionsReturningStrings_1_5_0(b, l + 1);
    return true;
  }

  // COMMA SimpleArithmeticExpression
  private static boolean FunctionsReturningStrings_1_5_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_1_5_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Comma and length as one unit.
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
    // TRIM(u.name) works without a FROM group; TRIM(LEADING FROM u.name) reads the side before
    // FROM.
    r = consumeTokens(b, 0, DQL_TRIM, DQL_LEFT_PAREN);
    // The group before the string is optional: for TRIM(u.name) it finds no side keyword and no
    // CHAR, fails at the missing FROM, is rewound, and u.name is then read as the string.
    r = r && FunctionsReturningStrings_2_2(b, l + 1);
    r = r && StringPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // FunctionsReturningStrings_2_2_0?
  private static boolean FunctionsReturningStrings_2_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_2_2")) return false;
    // Optional part; its result is discarded.
    FunctionsReturningStrings_2_2_0(b, l + 1);
    return true;
  }

  // (LEADING|TRAILING|BOTH)? CHAR? FROM
  private static boolean FunctionsReturningStrings_2_2_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_2_2_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Side keyword and CHAR are both optional, but FROM is required, so the group only matches
    // when FROM is present.
    r = FunctionsReturningStrings_2_2_0_0(b, l + 1);
    r = r && FunctionsReturningStrings_2_2_0_1(b, l + 1);
    // FROM ends the trim specification; without it the group is rewound as a whole.
    r = r && consumeToken(b, DQL_FROM);
    exit_section_(b, m, null, r);
    return r;
  }

  // (LEADING|TRAILING|BOTH)?
  private static boolean FunctionsReturningStrings_2_2_0_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_2_2_0_0")) return false;
    // Optional side keyword; its result is discarded.
    FunctionsReturningStrings_2_2_0_0_0(b, l + 1);
    return true;
  }

  // LEADING|TRAILING|BOTH
  private static boolean FunctionsReturningStrings_2_2_0_0_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_2_2_0_0_0")) return false;
    boolean r;
    // LEADING, TRAILING and BOTH are distinct tokens; at most one matches.
    r = consumeToken(b, DQL_LEADING);
    if (!r) r = consumeToken(b, DQL_TRAILING);
    if (!r) r = consumeToken(b, DQL_BOTH);
    return r;
  }

  // CHAR?
  private static boolean FunctionsReturningStrings_2_2_0_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_2_2_0_1")) return false;
    // Optional CHAR token before FROM.
    consumeToken(b, DQL_CHAR);
    return true;
  }

  // LOWER LEFT_PAREN StringPrimary RIGHT_PAREN
  private static boolean FunctionsReturningStrings_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_3")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // LOWER takes one string primary.
    r = consumeTokens(b, 0, DQL_LOWER, DQL_LEFT_PAREN);
    r = r && StringPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }



  // UPPER LEFT_PAREN StringPrimary RIGHT_PAREN
  private static boolean FunctionsReturningStrings_4(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_4")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // UPPER has the same shape as LOWER.
    r = consumeTokens(b, 0, DQL_UPPER, DQL_LEFT_PAREN);
    r = r && StringPrimary(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // IDENTITY LEFT_PAREN SingleValuedAssociationPathExpression (COMMA STRING)? RIGHT_PAREN
  private static boolean FunctionsReturningStrings_5(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_5")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // IDENTITY(u.address) takes a dotted association path.
    r = consumeTokens(b, 0, DQL_IDENTITY, DQL_LEFT_PAREN);
    r = r && SingleValuedAssociationPathExpression(b, l + 1);
    // The optional comma and string let IDENTITY(u.address, 'id') name the column.
    r = r && FunctionsReturningStrings_5_3(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // (COMMA STRING)?
  private static boolean FunctionsReturningStrings_5_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "FunctionsReturningStrings_5_3")) return false;
    // Comma and string are read as an optional pair; the result is ignored so their absence is not
    // an error.
    parseTokens(b, 0, DQL_COMMA, DQL_STRING);
    return true;
  }

  // CASE WhenClause+ ELSE ScalarExpression END
  public static boolean GeneralCaseExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "GeneralCaseExpression")) return false;
    // Checks CASE before opening a section; SimpleCaseExpression shares this first token.
    if (!nextTokenIs(b, DQL_CASE)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, DQL_CASE);
    // The first WhenClause is required and the loop adds more, so CASE ELSE 1 END fails here.
    r = r && WhenClause(b, l + 1);
    // Further WHEN clauses, zero or more.
    r = r && GeneralCaseExpression_2(b, l + 1);
    // ELSE and its value are required; a CASE with no ELSE does not match this rule.
    r = r && consumeToken(b, DQL_ELSE);
    r = r && ScalarExpression(b, l + 1);
    r = r && consumeToken(b, DQL_END);
    // The node type is set at exit, so the node only exists once CASE through END matched.
    exit_section_(b, m, DQL_GENERAL_CASE_EXPRESSION, r);
    return r;
  }

  // WhenClause*
  private static boolean GeneralCaseExpression_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "GeneralCaseExpression_2")) return false;
    boolean r;
    int p;
    // A do-while form of the repetition loop: the position is taken before each pass, and the loop
    // continues only while a pass succeeded and moved the position.
    do {
      p = current_position_(b);
      r = GeneralCaseExpression_2_0(b, l + 1);
    } while (r && empty_element_parsed_guard_(b, "GeneralCaseExpression_2", p));
    // Always succeeds, so zero extra WHEN clauses is fine.
    return true;
  }

  // WhenClause
  private static boolean GeneralCaseExpression_2_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "GeneralCaseExpression_2_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Each repeated WHEN sits in its own section, so a failing one is rewound alone.
    r = WhenClause(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // GROUP BY GroupByItem (COMMA GroupByItem)*
  public static boolean GroupByClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "GroupByClause")) return false;
    // Checks GROUP before opening a section.
    if (!nextTokenIs(b, DQL_GROUP)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, 0, DQL_GROUP_BY_CLAUSE, null);
    // GROUP and BY are read together; the numeric argument is passed through unchanged to
    // consumeTokens.
    r = consumeTokens(b, 1, DQL_GROUP, DQL_BY);
    // Once GROUP BY is read, the clause is pinned and kept even if its items have errors.
    p = r;
    // The first item is required; the comma list is still tried if it fails.
    r = r && report_error_(b, GroupByItem(b, l + 1));
    r = p && GroupByClause_3(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    // Returning true after GROUP BY lets the statement move on to HAVING and ORDER BY.
    return r || p;
  }

  // (COMMA GroupByItem)*
  private static boolean GroupByClause_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "GroupByClause_3")) return false;
    boolean r;
    int p;
    do {
      // Do-while repetition: continues only while a pass succeeded and moved the position.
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
    // Comma and item as one unit.
    r = consumeToken(b, DQL_COMMA);
    r = r && GroupByItem(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // SingleValuedPathExpression | IdentificationVariable | ResultVariable | GROUPBYITEM_3_0
  public static boolean GroupByItem(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "GroupByItem")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_GROUP_BY_ITEM, "<group by item>");
    // A path such as u.role is tried before a bare identifier, so the whole dotted name becomes
    // one item.
    r = SingleValuedPathExpression(b, l + 1);
    if (!r) r = IdentificationVariable(b, l + 1);
    if (!r) r = ResultVariable(b, l + 1);
    // The last alternative is a single token of its own type, consumed as it stands.
    if (!r) r = consumeToken(b, DQL_GROUPBYITEM_3_0);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // HAVING ConditionalExpression
  public static boolean HavingClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "HavingClause")) return false;
    // Checks HAVING before opening a section.
    if (!nextTokenIs(b, DQL_HAVING)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, 0, DQL_HAVING_CLAUSE, null);
    r = consumeToken(b, DQL_HAVING);
    // HAVING is the pin; the clause is kept even if the condition fails.
    p = r;
    // The condition uses the full OR and AND grammar, as in WHERE.
    r = r && ConditionalExpression(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    // Returns true once HAVING was seen, so ORDER BY is still tried after an error in the
    // condition.
    return r || p;
  }

  // identifier
  public static boolean IdentificationVariable(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "IdentificationVariable")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_IDENTIFICATION_VARIABLE, "<identification variable>");
    // Any identifier; no check ties it to a declared alias.
    r = identifier(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // RangeVariableDeclaration IndexBy? JoinBody*
  public static boolean IdentificationVariableDeclaration(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "IdentificationVariableDeclaration")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_IDENTIFICATION_VARIABLE_DECLARATION, "<identification variable declaration>");
    // For User u INDEX BY u.id LEFT JOIN u.groups g, the range variable reads User u, IndexBy
    // reads INDEX BY u.id, and the join loop reads the LEFT JOIN.
    r = RangeVariableDeclaration(b, l + 1);
    // INDEX BY is optional; its rule checks for INDEX first.
    r = r && IdentificationVariableDeclaration_1(b, l + 1);
    // Zero or more joins follow each declaration.
    r = r && IdentificationVariableDeclaration_2(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // IndexBy?
  private static boolean IdentificationVariableDeclaration_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "IdentificationVariableDeclaration_1")) return false;
    // Optional part; its result is ignored.
    IndexBy(b, l + 1);
    return true;
  }

  // JoinBody*
  private static boolean IdentificationVariableDeclaration_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "IdentificationVariableDeclaration_2")) return false;
    boolean r;
    int p;
    // Do-while repetition over joins: continues only while a pass succeeded and moved the
    // position.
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
    // Each join sits in its own section, so a half-read join is rewound alone.
    r = JoinBody(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // ArithmeticExpression NOT? IN LEFT_PAREN (InParameter (COMMA InParameter)* | Subselect) RIGHT_PAREN
  public static boolean InExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InExpression")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_IN_EXPRESSION, "<in expression>");
    // For u.id NOT IN (1, 2), the arithmetic reads u.id and stops at NOT.
    r = ArithmeticExpression(b, l + 1);
    r = r && InExpression_1(b, l + 1);
    // IN and the left parenthesis are required together.
    r = r && consumeTokens(b, 0, DQL_IN, DQL_LEFT_PAREN);
    // The contents are either a literal or parameter list, or a subquery.
    r = r && InExpression_4(b, l + 1);
    // The closing parenthesis ends the expression.
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // NOT?
  private static boolean InExpression_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InExpression_1")) return false;
    // Optional NOT before IN.
    consumeToken(b, DQL_NOT);
    return true;
  }

  // InParameter (COMMA InParameter)* | Subselect
  private static boolean InExpression_4(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InExpression_4")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // The list form is tried first; a subquery starts with SELECT, which no literal or input
    // parameter accepts, so the two forms do not overlap.
    r = InExpression_4_0(b, l + 1);
    // A subquery such as IN (SELECT g.id FROM Group g) is reached when the list form fails.
    if (!r) r = Subselect(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // InParameter (COMMA InParameter)*
  private static boolean InExpression_4_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InExpression_4_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // The first value is required; the loop adds the rest.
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
      // Do-while repetition over further values.
      r = InExpression_4_0_1_0(b, l + 1);
    } while (r && empty_element_parsed_guard_(b, "InExpression_4_0_1", p));
    return true;
  }

  // COMMA InParameter
  private static boolean InExpression_4_0_1_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InExpression_4_0_1_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Comma and value as one unit.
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
    // A literal is tried first; parameters start with COLON or QUEST.
    r = Literal(b, l + 1);
    // An input parameter such as :ids is accepted as a list element.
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
    // INDEX and BY are required together.
    r = consumeTokens(b, 0, DQL_INDEX, DQL_BY);
    // The index key must be a field path such as u.id.
    r = r && StateFieldPathExpression(b, l + 1);
    exit_section_(b, m, DQL_INDEX_BY, r);
    return r;
  }

  // PositionalParameter | NamedParameter
  public static boolean InputParameter(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InputParameter")) return false;
    // Rejects early unless the next token is COLON or QUEST, the only tokens either parameter form
    // starts with.
    if (!nextTokenIs(b, "<input parameter>", DQL_COLON, DQL_QUEST)) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_INPUT_PARAMETER, "<input parameter>");
    // ?1 is read as positional; :name falls through to the named form.
    r = PositionalParameter(b, l + 1);
    // The named form checks for COLON itself.
    if (!r) r = NamedParameter(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // IdentificationVariable NOT? INSTANCE OF? (InstanceOfParameter | LEFT_PAREN InstanceOfParameter (COMMA InstanceOfParameter)* RIGHT_PAREN)
  public static boolean InstanceOfExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InstanceOfExpression")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_INSTANCE_OF_EXPRESSION, "<instance of expression>");
    // For u INSTANCE OF Admin, the identifier reads u; u NOT INSTANCE OF (Admin, Editor) uses the
    // parenthesised list.
    r = IdentificationVariable(b, l + 1);
    r = r && InstanceOfExpression_1(b, l + 1);
    // INSTANCE is required; OF after it is optional.
    r = r && consumeToken(b, DQL_INSTANCE);
    r = r && InstanceOfExpression_3(b, l + 1);
    // Either one class name or a parenthesised list of them.
    r = r && InstanceOfExpression_4(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // NOT?
  private static boolean InstanceOfExpression_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InstanceOfExpression_1")) return false;
    // Optional NOT before INSTANCE.
    consumeToken(b, DQL_NOT);
    return true;
  }

  // OF?
  private static boolean InstanceOfExpression_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InstanceOfExpression_3")) return false;
    // Optional OF after INSTANCE.
    consumeToken(b, DQL_OF);
    return true;
  }

  // InstanceOfParameter | LEFT_PAREN InstanceOfParameter (COMMA InstanceOfParameter)* RIGHT_PAREN
  private static boolean InstanceOfExpression_4(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InstanceOfExpression_4")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // A single parameter is tried first; a left parenthesis is not a schema name or parameter, so
    // the list form is only reached when one is present.
    r = InstanceOfParameter(b, l + 1);
    // The parenthesised list needs at least one class name.
    if (!r) r = InstanceOfExpression_4_1(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // LEFT_PAREN InstanceOfParameter (COMMA InstanceOfParameter)* RIGHT_PAREN
  private static boolean InstanceOfExpression_4_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "InstanceOfExpression_4_1")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // The list opens with a left parenthesis.
    r = consumeToken(b, DQL_LEFT_PAREN);
    r = r && InstanceOfParameter(b, l + 1);
    // Further names after commas.
    r = r && InstanceOfExpression_4_1_2(b, l + 1);
    // The closing parenthesis ends the list.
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
      // Do-while repetition over further names.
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
    // Comma and name as one unit.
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
    // A class name, plain or namespaced or in the aliased colon form.
    r = AbstractSchemaName(b, l + 1);
    // An input parameter can supply the class at run time.
    if (!r) r = InputParameter(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // JoinAssociationPathExpression AS? AliasIdentificationVariable IndexBy?
  public static boolean JoinAssociationDeclaration(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinAssociationDeclaration")) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, 0, DQL_JOIN_ASSOCIATION_DECLARATION, "<join association declaration>");
    // For JOIN u.address a, the path u.address must match first; JOIN Address a fails at the
    // missing DOT and is rewound.
    r = JoinAssociationPathExpression(b, l + 1);
    // The path is the pin: once u.address is read, the declaration is kept, so JoinBody does not
    // fall back to RangeVariableDeclaration even if the alias is missing.
    p = r;
    // Optional AS; report_error_ records any failure while the sequence continues.
    r = r && report_error_(b, JoinAssociationDeclaration_1(b, l + 1));
    // The alias is required; its absence is reported but the declaration stays pinned.
    r = p && report_error_(b, AliasIdentificationVariable(b, l + 1)) && r;
    // An optional INDEX BY can follow the alias.
    r = p && JoinAssociationDeclaration_3(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    // Returning r || p makes JoinBody treat a pinned but faulty declaration as matched.
    return r || p;
  }

  // AS?
  private static boolean JoinAssociationDeclaration_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinAssociationDeclaration_1")) return false;
    // Optional AS before the alias.
    consumeToken(b, DQL_AS);
    return true;
  }

  // IndexBy?
  private static boolean JoinAssociationDeclaration_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinAssociationDeclaration_3")) return false;
    // Optional part; its result is ignored.
    IndexBy(b, l + 1);
    return true;
  }

  // IdentificationVariable DOT (CollectionValuedAssociationField | SingleValuedAssociationField)
  public static boolean JoinAssociationPathExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinAssociationPathExpression")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_JOIN_ASSOCIATION_PATH_EXPRESSION, "<join association path expression>");
    // The path needs an identification variable, a dot and one field: u.address.
    r = IdentificationVariable(b, l + 1);
    r = r && consumeToken(b, DQL_DOT);
    // Either field kind may follow the dot.
    r = r && JoinAssociationPathExpression_2(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // CollectionValuedAssociationField | SingleValuedAssociationField
  private static boolean JoinAssociationPathExpression_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinAssociationPathExpression_2")) return false;
    boolean r;
    // Both alternatives read one identifier, so the collection form is tried first and the
    // single-valued form only if it fails.
    r = CollectionValuedAssociationField(b, l + 1);
    if (!r) r = SingleValuedAssociationField(b, l + 1);
    return r;
  }



  // (LEFT OUTER? | INNER)? JOIN (JoinAssociationDeclaration | RangeVariableDeclaration) (WITH ConditionalExpression)?
  public static boolean JoinBody(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinBody")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_JOIN_BODY, "<join body>");
    // For LEFT OUTER JOIN u.groups g WITH g.active = true, the join kind reads LEFT OUTER, then
    // JOIN, the target and the WITH condition.
    r = JoinBody_0(b, l + 1);
    // JOIN is required; LEFT or INNER alone fails the join body and is rewound.
    r = r && DqlParserUtil.consumeToken(b, DQL_JOIN);
    // The association form is tried first, then the entity form.
    r = r && JoinBody_2(b, l + 1);
    // The WITH condition is optional.
    r = r && JoinBody_3(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // (LEFT OUTER? | INNER)?
  private static boolean JoinBody_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinBody_0")) return false;
    // Optional join kind; its result is ignored, so a bare JOIN works.
    JoinBody_0_0(b, l + 1);
    return true;
  }

  // LEFT OUTER? | INNER
  private static boolean JoinBody_0_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinBody_0_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // LEFT with an optional OUTER is tried first, then INNER.
    r = JoinBody_0_0_0(b, l + 1);
    // INNER is a single token.
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_INNER);
    exit_section_(b, m, null, r);
    return r;
  }

  // LEFT OUTER?
  private static boolean JoinBody_0_0_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinBody_0_0_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // LEFT is required for this branch.
    r = DqlParserUtil.consumeToken(b, DQL_LEFT);
    // OUTER is optional after LEFT.
    r = r && JoinBody_0_0_0_1(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // OUTER?
  private static boolean JoinBody_0_0_0_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinBody_0_0_0_1")) return false;
    // Optional part; its result is ignored.
    DqlParserUtil.consumeToken(b, DQL_OUTER);
    return true;
  }

  // JoinAssociationDeclaration | RangeVariableDeclaration
  private static boolean JoinBody_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinBody_2")) return false;
    boolean r;
    // The association form pins on its path, so once u.address matches, the entity form is never
    // tried.
    r = JoinAssociationDeclaration(b, l + 1);
    // JOIN Address a WITH a.user = u reaches here because Address is not followed by a dot.
    if (!r) r = RangeVariableDeclaration(b, l + 1);
    return r;
  }

  // (WITH ConditionalExpression)?
  private static boolean JoinBody_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinBody_3")) return false;
    // Optional part; its result is ignored.
    JoinBody_3_0(b, l + 1);
    return true;
  }

  // WITH ConditionalExpression
  private static boolean JoinBody_3_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "JoinBody_3_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // WITH is required for this group.
    r = DqlParserUtil.consumeToken(b, DQL_WITH);
    // The join condition uses the full OR and AND grammar.
    r = r && ConditionalExpression(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // StringExpression NOT? LIKE StringPrimary (ESCAPE STRING)?
  public static boolean LikeExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "LikeExpression")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_LIKE_EXPRESSION, "<like expression>");
    // For u.name NOT LIKE 'a%' ESCAPE '!', the string expression reads u.name and stops at NOT.
    r = StringExpression(b, l + 1);
    r = r && LikeExpression_1(b, l + 1);
    // LIKE is required.
    r = r && DqlParserUtil.consumeToken(b, DQL_LIKE);
    // The pattern is a string primary, so a parameter such as :pattern is also accepted.
    r = r && StringPrimary(b, l + 1);
    // The ESCAPE clause is optional.
    r = r && LikeExpression_4(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // NOT?
  private static boolean LikeExpression_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "LikeExpression_1")) return false;
    // Optional NOT before LIKE.
    DqlParserUtil.consumeToken(b, DQL_NOT);
    return true;
  }

  // [ESCAPE STRING]
  private static boolean LikeExpression_4(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "LikeExpression_4")) return false;
    // ESCAPE and its string are read as an optional pair; the result is ignored.
    parseTokens(b, 0, DQL_ESCAPE, DQL_STRING);
    return true;
  }

  // STRING | CHAR | integer | FLOAT | BOOLEAN
  public static boolean Literal(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "Literal")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_LITERAL, "<literal>");
    // Each literal form is one token except integers, which go through their own rule.
    r = DqlParserUtil.consumeToken(b, DQL_STRING);
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_CHAR);
    // The integer rule wraps a NUMBER token in a DQL_INTEGER node.
    if (!r) r = integer(b, l + 1);
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_FLOAT);
    // DQL_BOOLEAN is the token the lexer gives TRUE and FALSE.
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_BOOLEAN);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // COLON identifier
  public static boolean NamedParameter(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NamedParameter")) return false;
    // Checks COLON before opening a section.
    if (!nextTokenIs(b, DQL_COLON)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_COLON);
    // :id reads COLON then an identifier; a colon with nothing after it fails and is rewound.
    r = r && identifier(b, l + 1);
    // The node type is set at exit, so the node only exists on a full match.
    exit_section_(b, m, DQL_NAMED_PARAMETER, r);
    return r;
  }

  // ScalarExpression | LEFT_PAREN Subselect RIGHT_PAREN
  public static boolean NewObjectArg(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NewObjectArg")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_NEW_OBJECT_ARG, "<new object arg>");
    // A scalar expression is tried first; a parenthesised subquery is tried next.
    r = ScalarExpression(b, l + 1);
    // A subquery argument such as (SELECT COUNT(g) FROM Group g) is reached when the scalar form
    // fails.
    if (!r) r = NewObjectArg_1(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // ( Subselect )
  private static boolean NewObjectArg_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NewObjectArg_1")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Left parenthesis, subquery, right parenthesis, all required.
    r = DqlParserUtil.consumeToken(b, DQL_LEFT_PAREN);
    r = r && Subselect(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // NEW AbstractSchemaName LEFT_PAREN NewObjectArg (COMMA NewObjectArg)* RIGHT_PAREN
  public static boolean NewObjectExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NewObjectExpression")) return false;
    // Checks NEW before opening a section.
    if (!nextTokenIs(b, DQL_NEW)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_NEW);
    // The class name after NEW uses the same forms as entity names in FROM.
    r = r && AbstractSchemaName(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_LEFT_PAREN);
    // At least one constructor argument is required.
    r = r && NewObjectArg(b, l + 1);
    // Further arguments after commas.
    r = r && NewObjectExpression_4(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_RIGHT_PAREN);
    // The node type is set at exit, so it only exists on a full match.
    exit_section_(b, m, DQL_NEW_OBJECT_EXPRESSION, r);
    return r;
  }

  // (COMMA NewObjectArg)*
  private static boolean NewObjectExpression_4(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NewObjectExpression_4")) return false;
    // Each pass reads one comma and argument.
    while (true) {
      int c = current_position_(b);
      if (!NewObjectExpression_4_0(b, l + 1)) break;
      // Stops if a pass succeeded without consuming input.
      if (!empty_element_parsed_guard_(b, "NewObjectExpression_4", c)) break;
    }
    return true;
  }

  // COMMA NewObjectArg
  private static boolean NewObjectExpression_4_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NewObjectExpression_4_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Comma and argument as one unit.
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
    // An arithmetic value is tried first; NULL is tried only when it fails.
    r = SimpleArithmeticExpression(b, l + 1);
    // NULL lets SET u.manager = NULL clear a field.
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
    // For u.deletedAt IS NOT NULL, the operand reads u.deletedAt, then IS, optional NOT, and NULL.
    r = NullComparisonExpression_0(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_IS);
    r = r && NullComparisonExpression_2(b, l + 1);
    // NULL ends the expression; EMPTY here makes the rule fail so
    // EmptyCollectionComparisonExpression can try.
    r = r && DqlParserUtil.consumeToken(b, DQL_NULL);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // InputParameter | NullIfExpression | CoalesceExpression | AggregateExpression | FunctionDeclaration
  //  | SingleValuedPathExpression | IdentificationVariable | ResultVariable
  private static boolean NullComparisonExpression_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NullComparisonExpression_0")) return false;
    boolean r;
    // Parameters are tried first because they start with COLON or QUEST, which rejects quickly for
    // other tokens.
    r = InputParameter(b, l + 1);
    if (!r) r = NullIfExpression(b, l + 1);
    if (!r) r = CoalesceExpression(b, l + 1);
    // Aggregates and functions come before paths, so MAX(u.x) IS NULL is read as a function rather
    // than an identifier.
    if (!r) r = AggregateExpression(b, l + 1);
    if (!r) r = FunctionDeclaration(b, l + 1);
    // A dotted path is tried before the bare identifiers below so u.x is read whole.
    if (!r) r = SingleValuedPathExpression(b, l + 1);
    if (!r) r = IdentificationVariable(b, l + 1);
    if (!r) r = ResultVariable(b, l + 1);
    return r;
  }

  // NOT?
  private static boolean NullComparisonExpression_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NullComparisonExpression_2")) return false;
    // Optional NOT between IS and NULL.
    DqlParserUtil.consumeToken(b, DQL_NOT);
    return true;
  }

  // NULLIF LEFT_PAREN ScalarExpression COMMA ScalarExpression RIGHT_PAREN
  public static boolean NullIfExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "NullIfExpression")) return false;
    // Checks NULLIF before opening a section.
    if (!nextTokenIs(b, DQL_NULLIF)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // NULLIF and the left parenthesis are required together.
    r = DqlParserUtil.consumeTokens(b, 0, DQL_NULLIF, DQL_LEFT_PAREN);
    r = r && ScalarExpression(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_COMMA);
    // Exactly two arguments; a third makes the call fail at RIGHT_PAREN.
    r = r && ScalarExpression(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_RIGHT_PAREN);
    // The node type is set at exit, so it only exists on a full match.
    exit_section_(b, m, DQL_NULL_IF_EXPRESSION, r);
    return r;
  }

  // ORDER BY OrderByItem (COMMA OrderByItem)*
  public static boolean OrderByClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "OrderByClause")) return false;
    // Checks ORDER before opening a section.
    if (!nextTokenIs(b, DQL_ORDER)) return false;
    boolean r, p;
    Marker m = enter_section_(b, l, 0, DQL_ORDER_BY_CLAUSE, null);
    // ORDER and BY are read together; the numeric argument is passed unchanged to consumeTokens.
    r = DqlParserUtil.consumeTokens(b, 1, DQL_ORDER, DQL_BY);
    // ORDER BY is the pin; the clause is kept even if its items have errors.
    p = r;
    // The first item is required.
    r = r && report_error_(b, OrderByItem(b, l + 1));
    r = p && OrderByClause_3(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    // Returns true once ORDER BY was seen.
    return r || p;
  }

  // (COMMA OrderByItem)*
  private static boolean OrderByClause_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "OrderByClause_3")) return false;
    while (true) {
      // Position taken at the start of each pass.
      int c = current_position_(b);
      if (!OrderByClause_3_0(b, l + 1)) break;
      // Stops if a pass succeeded without consuming input.
      if (!empty_element_parsed_guard_(b, "OrderByClause_3", c)) break;
    }
    return true;
  }

  // COMMA OrderByItem
  private static boolean OrderByClause_3_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "OrderByClause_3_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Comma and item as one unit.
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
    // For u.name DESC, the value reads u.name and the direction reads DESC.
    r = OrderByItem_0(b, l + 1);
    // The direction is optional; its absence leaves the item valid.
    r = r && OrderByItem_1(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // SimpleArithmeticExpression | SingleValuedPathExpression | ScalarExpression | ResultVariable | FunctionDeclaration
  private static boolean OrderByItem_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "OrderByItem_0")) return false;
    boolean r;
    // Arithmetic covers paths, literals and functions already, so the later alternatives are
    // reached only when it fails at this token.
    r = SimpleArithmeticExpression(b, l + 1);
    if (!r) r = SingleValuedPathExpression(b, l + 1);
    if (!r) r = ScalarExpression(b, l + 1);
    if (!r) r = ResultVariable(b, l + 1);
    // FunctionDeclaration is the last resort.
    if (!r) r = FunctionDeclaration(b, l + 1);
    return r;
  }

  // (ASC | DESC)?
  private static boolean OrderByItem_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "OrderByItem_1")) return false;
    // Optional part; its result is ignored.
    OrderByItem_1_0(b, l + 1);
    return true;
  }

  // ASC | DESC
  private static boolean OrderByItem_1_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "OrderByItem_1_0")) return false;
    boolean r;
    // ASC and DESC are distinct tokens; at most one matches.
    r = DqlParserUtil.consumeToken(b, DQL_ASC);
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_DESC);
    return r;
  }

  // LEFT_BRACE SimpleStateField (COMMA SimpleStateField)* RIGHT_BRACE
  public static boolean PartialFieldSet(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "PartialFieldSet")) return false;
    // Checks the left brace before opening a section.
    if (!nextTokenIs(b, DQL_LEFT_BRACE)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_LEFT_BRACE);
    // At least one field is required inside the braces.
    r = r && SimpleStateField(b, l + 1);
    r = r && PartialFieldSet_2(b, l + 1);
    // The closing brace ends the set.
    r = r && DqlParserUtil.consumeToken(b, DQL_RIGHT_BRACE);
    // The node type is set at exit, so it only exists on a full match.
    exit_section_(b, m, DQL_PARTIAL_FIELD_SET, r);
    return r;
  }

  // (COMMA SimpleStateField)*
  private static boolean PartialFieldSet_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "PartialFieldSet_2")) return false;
    while (true) {
      // Position taken at the start of each pass.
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
    // Comma and field as one unit.
    r = DqlParserUtil.consumeToken(b, DQL_COMMA);
    r = r && SimpleStateField(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // PARTIAL IdentificationVariable DOT PartialFieldSet
  public static boolean PartialObjectExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "PartialObjectExpression")) return false;
    // Checks PARTIAL before opening a section.
    if (!nextTokenIs(b, DQL_PARTIAL)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_PARTIAL);
    // PARTIAL u.{id, name} reads u, then a dot, then the brace set.
    r = r && IdentificationVariable(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_DOT);
    // The field set must follow the dot directly.
    r = r && PartialFieldSet(b, l + 1);
    exit_section_(b, m, DQL_PARTIAL_OBJECT_EXPRESSION, r);
    return r;
  }

  // QUEST integer
  public static boolean PositionalParameter(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "PositionalParameter")) return false;
    // Checks QUEST before opening a section.
    if (!nextTokenIs(b, DQL_QUEST)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = DqlParserUtil.consumeToken(b, DQL_QUEST);
    // ?1 reads QUEST then an integer; ? alone fails and is rewound.
    r = r && integer(b, l + 1);
    exit_section_(b, m, DQL_POSITIONAL_PARAMETER, r);
    return r;
  }

  // (ALL | ANY | SOME) LEFT_PAREN Subselect RIGHT_PAREN
  public static boolean QuantifiedExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "QuantifiedExpression")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_QUANTIFIED_EXPRESSION, "<quantified expression>");
    // ALL, ANY or SOME must be followed by a parenthesised subquery.
    r = QuantifiedExpression_0(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_LEFT_PAREN);
    // The subquery must start with SELECT.
    r = r && Subselect(b, l + 1);
    r = r && DqlParserUtil.consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // ALL | ANY | SOME
  private static boolean QuantifiedExpression_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "QuantifiedExpression_0")) return false;
    boolean r;
    // The three keywords are distinct tokens; at most one matches.
    r = DqlParserUtil.consumeToken(b, DQL_ALL);
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_ANY);
    if (!r) r = DqlParserUtil.consumeToken(b, DQL_SOME);
    return r;
  }



  // AbstractSchemaName "AS"? AliasIdentificationVariable
  public static boolean RangeVariableDeclaration(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "RangeVariableDeclaration")) return false;
    // r starts false but is overwritten by the next call.
    boolean r = false;
    boolean p;
    Marker m = enter_section_(b, l, 0, DQL_RANGE_VARIABLE_DECLARATION, "<range variable declaration>");
    // For User u or User AS u, the schema name reads User.
    r = AbstractSchemaName(b, l + 1);
    // The schema name is the pin: once read, the declaration is kept even if the alias fails, so
    // FROM User alone is reported as an error inside this node.
    p = r; // pin = 1
    // Optional AS; report_error_ records any failure while the sequence continues.
    r = r && report_error_(b, RangeVariableDeclaration_1(b, l + 1));
    // The alias is required.
    r = p && AliasIdentificationVariable(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    // Returns true once a schema name was read.
    return r || p;
  }

  // "AS"?
  private static boolean RangeVariableDeclaration_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "RangeVariableDeclaration_1")) return false;
    // Optional AS before the alias.
    consumeToken(b, DQL_AS);
    return true;
  }

  /* ********************************************************** */
  // identifier
  public static boolean ResultVariable(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "ResultVariable")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_RESULT_VARIABLE, "<result variable>");
    // Any identifier; no check ties it to a declared alias.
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
    // Arithmetic is tried first and already covers literals, paths, aggregates and functions, so a
    // lone 'abc' is read as arithmetic through Literal rather than as a string primary.
    r = SimpleArithmeticExpression(b, l + 1);
    // Reached for string forms that arithmetic does not cover.
    if (!r) r = StringPrimary(b, l + 1);
    if (!r) r = DateTimePrimary(b, l + 1);
    if (!r) r = StateFieldPathExpression(b, l + 1);
    if (!r) r = BooleanPrimary(b, l + 1);
    // CASE is also reachable through ArithmeticPrimary, so this alternative only runs when the
    // arithmetic path failed at this token.
    if (!r) r = CaseExpression(b, l + 1);
    // INSTANCE OF expressions are the last resort.
    if (!r) r = InstanceOfExpression(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // "SELECT" "DISTINCT"? SelectExpression ("," SelectExpression)*
  public static boolean SelectClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectClause")) return false;
    // Checks SELECT before opening a section.
    if (!nextTokenIs(b, DQL_SELECT)) return false;
    // r starts false but is overwritten by the next call.
    boolean r = false;
    boolean p;
    Marker m = enter_section_(b, l, 0, DQL_SELECT_CLAUSE, null);
    r = consumeToken(b, DQL_SELECT);
    // SELECT is the pin; the clause is kept even if its items have errors.
    p = r; // pin = 1
    // Optional DISTINCT; report_error_ records any failure while the sequence continues.
    r = r && report_error_(b, SelectClause_1(b, l + 1));
    // The first select expression is required.
    r = p && report_error_(b, SelectExpression(b, l + 1)) && r;
    // Further items after commas.
    r = p && SelectClause_3(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    // Returns true once SELECT was seen, so SelectStatement goes on to FROM.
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
    // Position taken once before the loop and refreshed after each successful pass.
    int c = current_position_(b);
    while (true) {
      if (!SelectClause_3_0(b, l + 1)) break;
      // Stops if a pass succeeded without consuming input.
      if (!empty_element_parsed_guard_(b, "SelectClause_3", c)) break;
      c = current_position_(b);
    }
    return true;
  }

  // "," SelectExpression
  private static boolean SelectClause_3_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectClause_3_0")) return false;
    // r starts false but is overwritten by the next call.
    boolean r = false;
    Marker m = enter_section_(b);
    // Comma and select item as one unit.
    r = consumeToken(b, DQL_COMMA);
    r = r && SelectExpression(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  /* ********************************************************** */
  // (CaseExpression | PartialObjectExpression | NewObjectExpression | "(" Subselect ")" | ScalarExpression | IdentificationVariable | AggregateExpression | FunctionDeclaration) ("AS"? "HIDDEN"? AliasResultVariable)?
  public static boolean SelectExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectExpression")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_SELECT_EXPRESSION, "<select expression>");
    // For u.name AS HIDDEN n, the value reads u.name and the alias part reads AS HIDDEN n.
    r = SelectExpression_0(b, l + 1);
    // The alias part is optional.
    r = r && SelectExpression_1(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // CaseExpression | PartialObjectExpression | NewObjectExpression | "(" Subselect ")" | ScalarExpression | IdentificationVariable | AggregateExpression | FunctionDeclaration
  private static boolean SelectExpression_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectExpression_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // CASE is tried before ScalarExpression, which also reaches CASE, so the select item holds a
    // CASE node directly.
    r = CaseExpression(b, l + 1);
    // PARTIAL and NEW check their keyword first, so they reject quickly for other tokens.
    if (!r) r = PartialObjectExpression(b, l + 1);
    if (!r) r = NewObjectExpression(b, l + 1);
    // A parenthesised subquery is tried before the scalar form.
    if (!r) r = SelectExpression_0_3(b, l + 1);
    // Most items, such as u.name or COUNT(u), are read here.
    if (!r) r = ScalarExpression(b, l + 1);
    if (!r) r = IdentificationVariable(b, l + 1);
    if (!r) r = AggregateExpression(b, l + 1);
    // FunctionDeclaration is the last resort.
    if (!r) r = FunctionDeclaration(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // "(" Subselect ")"
  private static boolean SelectExpression_0_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectExpression_0_3")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Left parenthesis, subquery, right parenthesis, all required.
    r = consumeToken(b, DQL_LEFT_PAREN);
    r = r && Subselect(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // ("AS"? "HIDDEN"? AliasResultVariable)?
  private static boolean SelectExpression_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectExpression_1")) return false;
    // Optional part; its result is ignored.
    SelectExpression_1_0(b, l + 1);
    return true;
  }

  // "AS"? "HIDDEN"? AliasResultVariable
  private static boolean SelectExpression_1_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectExpression_1_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // AS and HIDDEN are both optional, but the alias itself is required once the group starts.
    r = SelectExpression_1_0_0(b, l + 1);
    r = r && SelectExpression_1_0_1(b, l + 1);
    // The alias must not be FROM, so SELECT u FROM ... ends the item at u.
    r = r && AliasResultVariable(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // "AS"?
  private static boolean SelectExpression_1_0_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectExpression_1_0_0")) return false;
    // Optional AS before the alias.
    consumeToken(b, DQL_AS);
    return true;
  }

  // "HIDDEN"?
  private static boolean SelectExpression_1_0_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectExpression_1_0_1")) return false;
    // Optional HIDDEN before the alias.
    consumeToken(b, DQL_HIDDEN);
    return true;
  }

  /* ********************************************************** */
  // SelectClause FromClause WhereClause? GroupByClause? HavingClause? OrderByClause?
  public static boolean SelectStatement(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectStatement")) return false;
    // Checks SELECT before opening a section.
    if (!nextTokenIs(b, DQL_SELECT)) return false;
    boolean r;
    Marker m = enter_section_(b);
    // For SELECT u FROM User u WHERE u.active = true ORDER BY u.name, the clauses are read in this
    // fixed order; WHERE and ORDER BY are optional, FROM is not.
    r = SelectClause(b, l + 1);
    // FROM is required; a pinned SELECT clause with errors still lets this run.
    r = r && FromClause(b, l + 1);
    r = r && SelectStatement_2(b, l + 1);
    r = r && SelectStatement_3(b, l + 1);
    r = r && SelectStatement_4(b, l + 1);
    // Each optional clause checks its own keyword, so absent clauses cost only a lookahead.
    r = r && SelectStatement_5(b, l + 1);
    // The node type is set at exit, so it only exists once SELECT and FROM reported success.
    exit_section_(b, m, DQL_SELECT_STATEMENT, r);
    return r;
  }

  // WhereClause?
  private static boolean SelectStatement_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectStatement_2")) return false;
    // Optional WHERE; its result is ignored.
    WhereClause(b, l + 1);
    return true;
  }

  // GroupByClause?
  private static boolean SelectStatement_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectStatement_3")) return false;
    // Optional GROUP BY; its result is ignored.
    GroupByClause(b, l + 1);
    return true;
  }

  // HavingClause?
  private static boolean SelectStatement_4(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectStatement_4")) return false;
    // Optional HAVING; its result is ignored.
    HavingClause(b, l + 1);
    return true;
  }

  // OrderByClause?
  private static boolean SelectStatement_5(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SelectStatement_5")) return false;
    // Optional ORDER BY; its result is ignored.
    OrderByClause(b, l + 1);
    return true;
  }

  /* ********************************************************** */
  // ArithmeticTerm (("+" | "-") ArithmeticTerm)*
  public static boolean SimpleArithmeticExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleArithmeticExpression")) return false;
    boolean r;
    Marker m = enter_section_(b, l, 0, DQL_SIMPLE_ARITHMETIC_EXPRESSION, "<simple arithmetic expression>");
    // Addition and subtraction bind loosest: 1 + 2 * 3 reads the term 1, then + and the term 2 *
    // 3.
    r = ArithmeticTerm(b, l + 1);
    // The plus-minus loop always succeeds, so a single term is a complete expression.
    r = r && SimpleArithmeticExpression_1(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // (("+" | "-") ArithmeticTerm)*
  private static boolean SimpleArithmeticExpression_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleArithmeticExpression_1")) return false;
    // Position taken once before the loop and refreshed after each successful pass.
    int c = current_position_(b);
    while (true) {
      if (!SimpleArithmeticExpression_1_0(b, l + 1)) break;
      // Stops if a pass succeeded without consuming input.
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
    // Operator and term as one unit; 1 + ) leaves the + unconsumed.
    r = SimpleArithmeticExpression_1_0_0(b, l + 1);
    r = r && ArithmeticTerm(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // "+" | "-"
  private static boolean SimpleArithmeticExpression_1_0_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleArithmeticExpression_1_0_0")) return false;
    boolean r;
    // PLUS and MINUS are distinct tokens; at most one matches.
    r = consumeToken(b, DQL_OP_PLUS);
    if (!r) r = consumeToken(b, DQL_OP_MINUS);
    return r;
  }

  /* ********************************************************** */
  // "CASE" CaseOperand SimpleWhenClause (SimpleWhenClause)* "ELSE" ScalarExpression "END"
  public static boolean SimpleCaseExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleCaseExpression")) return false;
    // Checks CASE before opening a section.
    if (!nextTokenIs(b, DQL_CASE)) return false;
    boolean r;
    Marker m = enter_section_(b);
    r = consumeToken(b, DQL_CASE);
    // For CASE u.status WHEN 1 THEN 'a' ELSE 'b' END, the operand reads u.status.
    r = r && CaseOperand(b, l + 1);
    // The first WHEN clause is required.
    r = r && SimpleWhenClause(b, l + 1);
    // Further WHEN clauses, zero or more.
    r = r && SimpleCaseExpression_3(b, l + 1);
    // ELSE and its value are required.
    r = r && consumeToken(b, DQL_ELSE);
    r = r && ScalarExpression(b, l + 1);
    r = r && consumeToken(b, DQL_END);
    // The node type is set at exit, so it only exists on a full match.
    exit_section_(b, m, DQL_SIMPLE_CASE_EXPRESSION, r);
    return r;
  }

  // (SimpleWhenClause)*
  private static boolean SimpleCaseExpression_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleCaseExpression_3")) return false;
    // Position taken once before the loop and refreshed after each successful pass.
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
    // Each repeated WHEN sits in its own section.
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
    // EXISTS is tried first because it starts with a keyword; the rest start with an expression.
    r = ExistsExpression(b, l + 1);
    // A comparison is tried before BETWEEN, LIKE and IN; for u.age BETWEEN 1 AND 2 it reads u.age,
    // fails on BETWEEN, and is rewound.
    if (!r) r = ComparisonExpression(b, l + 1);
    if (!r) r = BetweenExpression(b, l + 1);
    if (!r) r = LikeExpression(b, l + 1);
    if (!r) r = InExpression(b, l + 1);
    // IS NULL comes before IS EMPTY; u.groups IS EMPTY fails here at EMPTY and is rewound.
    if (!r) r = NullComparisonExpression(b, l + 1);
    if (!r) r = EmptyCollectionComparisonExpression(b, l + 1);
    if (!r) r = CollectionMemberExpression(b, l + 1);
    if (!r) r = InstanceOfExpression(b, l + 1);
    // A bare arithmetic value such as u.active is the last resort, after every form that needs an
    // operator or keyword after the value.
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
    // A bare identifier is tried first, then an input parameter.
    r = IdentificationVariable(b, l + 1);
    if (!r) r = InputParameter(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // "SELECT" "DISTINCT"? SimpleSelectExpression
  public static boolean SimpleSelectClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleSelectClause")) return false;
    // Checks SELECT before opening a section.
    if (!nextTokenIs(b, DQL_SELECT)) return false;
    // r starts false but is overwritten by the next call.
    boolean r = false;
    boolean p;
    Marker m = enter_section_(b, l, 0, DQL_SIMPLE_SELECT_CLAUSE, null);
    r = consumeToken(b, DQL_SELECT);
    // SELECT is the pin; the clause is kept even if its expression fails.
    p = r; // pin = 1
    // Optional DISTINCT; report_error_ records any failure while the sequence continues.
    r = r && report_error_(b, SimpleSelectClause_1(b, l + 1));
    // A subquery selects exactly one expression; no comma list follows.
    r = p && SimpleSelectExpression(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    // Returns true once SELECT was seen, so Subselect goes on to FROM.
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
    // The value is required; the alias part is optional.
    r = SimpleSelectExpression_0(b, l + 1);
    // The alias part is optional.
    r = r && SimpleSelectExpression_1(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // ("(" Subselect ")") | ScalarExpression | AggregateExpression | FunctionDeclaration | StateFieldPathExpression | IdentificationVariable
  private static boolean SimpleSelectExpression_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleSelectExpression_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // A nested parenthesised subquery is tried first.
    r = SimpleSelectExpression_0_0(b, l + 1);
    // Most values are read here.
    if (!r) r = ScalarExpression(b, l + 1);
    if (!r) r = AggregateExpression(b, l + 1);
    if (!r) r = FunctionDeclaration(b, l + 1);
    if (!r) r = StateFieldPathExpression(b, l + 1);
    // A bare identifier is the last resort.
    if (!r) r = IdentificationVariable(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // "(" Subselect ")"
  private static boolean SimpleSelectExpression_0_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleSelectExpression_0_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // Left parenthesis, subquery, right parenthesis, all required.
    r = consumeToken(b, DQL_LEFT_PAREN);
    r = r && Subselect(b, l + 1);
    r = r && consumeToken(b, DQL_RIGHT_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // ("AS"? AliasResultVariable)?
  private static boolean SimpleSelectExpression_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleSelectExpression_1")) return false;
    // Optional part; its result is ignored.
    SimpleSelectExpression_1_0(b, l + 1);
    return true;
  }

  // "AS"? AliasResultVariable
  private static boolean SimpleSelectExpression_1_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleSelectExpression_1_0")) return false;
    boolean r;
    Marker m = enter_section_(b);
    // AS is optional, but the alias is required once the group starts.
    r = SimpleSelectExpression_1_0_0(b, l + 1);
    // The alias must not be FROM, so SELECT g.id FROM ... ends the value at g.id.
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
    // A state field is any identifier.
    r = FieldIdentificationVariable(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* ********************************************************** */
  // "WHEN" ScalarExpression "THEN" ScalarExpression
  public static boolean SimpleWhenClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SimpleWhenClause")) return false;
    // Checks WHEN before opening a section.
    if (!nextTokenIs(b, DQL_WHEN)) return false;
    // r starts false but is overwritten by the next call.
    boolean r = false;
    boolean p;
    Marker m = enter_section_(b, l, 0, DQL_SIMPLE_WHEN_CLAUSE, null);
    r = consumeToken(b, DQL_WHEN);
    // WHEN is the pin; the clause is kept even if its parts have errors.
    p = r; // pin = 1
    // In a simple CASE, WHEN takes a scalar value to compare with the operand, not a condition.
    r = r && report_error_(b, ScalarExpression(b, l + 1));
    // THEN is required; report_error_ records it if missing while the value is still tried.
    r = p && report_error_(b, consumeToken(b, DQL_THEN)) && r;
    r = p && ScalarExpression(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    // Returns true once WHEN was seen.
    return r || p;
  }



  /* SingleValuedAssociationField ::= FieldIdentificationVariable */
  public static boolean SingleValuedAssociationField(PsiBuilder b, int l) {
    // Guard check before opening a section.
    if (!recursion_guard_(b, l, "SingleValuedAssociationField")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_SINGLE_VALUED_ASSOCIATION_FIELD, "<single valued association field>");
    boolean r;
    // A single-valued association field is any identifier.
    r = FieldIdentificationVariable(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* SingleValuedAssociationPathExpression ::= IdentificationVariable DOT SingleValuedAssociationField */
  public static boolean SingleValuedAssociationPathExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SingleValuedAssociationPathExpression")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_SINGLE_VALUED_ASSOCIATION_PATH_EXPRESSION, "<single valued association path expression>");
    boolean r;
    // u.address reads u, a dot, and address.
    r = IdentificationVariable(b, l + 1);
    // Requires exactly one dot.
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
    // A state path is tried first; u.address.city reads u, then the embedded chain address.city.
    r = StateFieldPathExpression(b, l + 1);
    // An association path is tried when the state path fails.
    if (!r) r = SingleValuedAssociationPathExpression(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* StateField ::= (EmbeddedClassStateField DOT)* SimpleStateField */
  public static boolean StateField(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "StateField")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_STATE_FIELD, "<state field>");
    boolean r;
    // Embedded fields come first, then the final field.
    r = StateField_0(b, l + 1);
    // The final field is required.
    r = r && SimpleStateField(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // (EmbeddedClassStateField DOT)*
  private static boolean StateField_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "StateField_0")) return false;
    // Position taken once before the loop and refreshed after each successful pass.
    int c = current_position_(b);
    while (true) {
      // For address.city, the first pass reads address and a dot; the second reads city but finds
      // no dot, is rewound, and city is left for SimpleStateField.
      if (!StateField_0_0(b, l + 1)) break;
      // Stops if a pass succeeded without consuming input.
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
    // Embedded field and dot as one unit.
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
    // u.name reads u, a dot, then the state field.
    r = IdentificationVariable(b, l + 1);
    // Requires a dot after the identifier.
    r = r && consumeToken(b, DQL_DOT);
    // The state field may itself contain embedded dots.
    r = r && StateField(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* StringExpression ::= StringPrimary | ResultVariable | LEFT_PAREN Subselect RIGHT_PAREN */
  public static boolean StringExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "StringExpression")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_STRING_EXPRESSION, "<string expression>");
    boolean r;
    // A string primary is tried first.
    r = StringPrimary(b, l + 1);
    // A bare identifier is tried next.
    if (!r) r = ResultVariable(b, l + 1);
    // A parenthesised subquery is the last resort.
    if (!r) r = StringExpression_2(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // LEFT_PAREN Subselect RIGHT_PAREN
  private static boolean StringExpression_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "StringExpression_2")) return false;
    PsiBuilder.Marker m = enter_section_(b);
    boolean r;
    // Left parenthesis, subquery, right parenthesis, all required.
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
    // Named and custom string functions are tried first.
    r = FunctionsReturningStrings(b, l + 1);
    if (!r) r = AggregateExpression(b, l + 1);
    if (!r) r = CaseExpression(b, l + 1);
    // A dotted path such as u.name is tried before the literal and parameter forms.
    if (!r) r = StateFieldPathExpression(b, l + 1);
    // A string literal token.
    if (!r) r = consumeToken(b, DQL_STRING);
    // An input parameter such as :name.
    if (!r) r = InputParameter(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* Subselect ::= SimpleSelectClause SubselectFromClause WhereClause? GroupByClause? HavingClause? OrderByClause? */
  public static boolean Subselect(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "Subselect")) return false;
    // Checks SELECT before opening a section.
    if (!nextTokenIs(b, DQL_SELECT)) return false;
    PsiBuilder.Marker m = enter_section_(b);
    boolean r;
    // The simple select clause allows one expression only.
    r = SimpleSelectClause(b, l + 1);
    // FROM is required.
    r = r && SubselectFromClause(b, l + 1);
    r = r && Subselect_2(b, l + 1);
    r = r && Subselect_3(b, l + 1);
    r = r && Subselect_4(b, l + 1);
    // Each optional clause checks its own keyword.
    r = r && Subselect_5(b, l + 1);
    // The node type is set at exit, so it only exists on a full match.
    exit_section_(b, m, DQL_SUBSELECT, r);
    return r;
  }

  // WhereClause?
  private static boolean Subselect_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "Subselect_2")) return false;
    // Optional WHERE; its result is ignored.
    WhereClause(b, l + 1);
    return true;
  }

  // GroupByClause?
  private static boolean Subselect_3(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "Subselect_3")) return false;
    // Optional GROUP BY; its result is ignored.
    GroupByClause(b, l + 1);
    return true;
  }

  // HavingClause?
  private static boolean Subselect_4(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "Subselect_4")) return false;
    // Optional HAVING; its result is ignored.
    HavingClause(b, l + 1);
    return true;
  }

  // OrderByClause?
  private static boolean Subselect_5(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "Subselect_5")) return false;
    // Optional ORDER BY; its result is ignored.
    OrderByClause(b, l + 1);
    return true;
  }

  /* SubselectFromClause ::= FROM SubselectIdentificationVariableDeclaration (COMMA SubselectIdentificationVariableDeclaration)* {pin=1} */
  public static boolean SubselectFromClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SubselectFromClause")) return false;
    // Checks FROM before opening a section.
    if (!nextTokenIs(b, DQL_FROM)) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_SUBSELECT_FROM_CLAUSE, null);
    boolean r, p;
    r = consumeToken(b, DQL_FROM);
    // FROM is the pin; the clause is kept even if its declarations have errors.
    p = r; // pin = "FROM"
    // The first declaration is required.
    r = r && report_error_(b, SubselectIdentificationVariableDeclaration(b, l + 1));
    // Further declarations after commas.
    r = p && SubselectFromClause_2(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    // Returns true once FROM was seen.
    return r || p;
  }

  // (COMMA SubselectIdentificationVariableDeclaration)*
  private static boolean SubselectFromClause_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "SubselectFromClause_2")) return false;
    // Position taken once before the loop and refreshed after each successful pass.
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
    // Comma and declaration as one unit.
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
    // Wraps the same declaration rule FROM uses in its own node type.
    r = IdentificationVariableDeclaration(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* UpdateClause ::= UPDATE AbstractSchemaName AS? AliasIdentificationVariable SET UpdateItem (COMMA UpdateItem)* {pin=1} */
  public static boolean UpdateClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "UpdateClause")) return false;
    // Checks UPDATE before opening a section.
    if (!nextTokenIs(b, DQL_UPDATE)) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_UPDATE_CLAUSE, null);
    boolean r, p;
    r = consumeToken(b, DQL_UPDATE);
    // UPDATE is the pin: in UPDATE User u SET with nothing after SET, the missing item is reported
    // but the clause is kept, and UpdateStatement still tries WHERE.
    p = r; // pin = "UPDATE"
    // The schema name is required.
    r = r && report_error_(b, AbstractSchemaName(b, l + 1));
    // Optional AS.
    r = p && report_error_(b, UpdateClause_2(b, l + 1)) && r;
    // The alias is required.
    r = p && report_error_(b, AliasIdentificationVariable(b, l + 1)) && r;
    // SET is required.
    r = p && report_error_(b, consumeToken(b, DQL_SET)) && r;
    // At least one update item is required.
    r = p && report_error_(b, UpdateItem(b, l + 1)) && r;
    // Further items after commas.
    r = p && UpdateClause_6(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    // Returns true once UPDATE was seen.
    return r || p;
  }

  // AS?
  private static boolean UpdateClause_2(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "UpdateClause_2")) return false;
    // Optional AS before the alias.
    consumeToken(b, DQL_AS);
    return true;
  }

  // (COMMA UpdateItem)*
  private static boolean UpdateClause_6(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "UpdateClause_6")) return false;
    // Position taken once before the loop and refreshed after each successful pass.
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
    // Comma and item as one unit.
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
    // For u.name = 'x', the path reads u.name.
    r = SingleValuedPathExpression(b, l + 1);
    // The path is the pin; the item is kept even if = or the value is missing.
    p = r; // pin = 1
    // = is required; report_error_ records it if missing while the value is still tried.
    r = r && report_error_(b, consumeToken(b, DQL_OP_EQ));
    // The new value is required.
    r = p && NewValue(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    // Returns true once the path was read.
    return r || p;
  }

  /* UpdateStatement ::= UpdateClause WhereClause? */
  public static boolean UpdateStatement(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "UpdateStatement")) return false;
    // Checks UPDATE before opening a section.
    if (!nextTokenIs(b, DQL_UPDATE)) return false;
    PsiBuilder.Marker m = enter_section_(b);
    boolean r;
    // The clause reads UPDATE through the item list.
    r = UpdateClause(b, l + 1);
    r = r && UpdateStatement_1(b, l + 1);
    // The node type is set at exit, so it only exists once the clause reported success.
    exit_section_(b, m, DQL_UPDATE_STATEMENT, r);
    return r;
  }

  // WhereClause?
  private static boolean UpdateStatement_1(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "UpdateStatement_1")) return false;
    // Optional WHERE; its result is ignored.
    WhereClause(b, l + 1);
    return true;
  }

  /* WhenClause ::= WHEN ConditionalExpression THEN ScalarExpression {pin("WHEN":1)} */
  public static boolean WhenClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "WhenClause")) return false;
    // Checks WHEN before opening a section.
    if (!nextTokenIs(b, DQL_WHEN)) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_WHEN_CLAUSE, null);
    boolean r, p;
    r = consumeToken(b, DQL_WHEN);
    // WHEN is the pin; the clause is kept even if its parts have errors.
    p = r; // pin = "WHEN"
    // In a general CASE, WHEN takes a full condition, unlike SimpleWhenClause, which takes a
    // value.
    r = r && report_error_(b, ConditionalExpression(b, l + 1));
    // THEN is required; report_error_ records it if missing.
    r = p && report_error_(b, consumeToken(b, DQL_THEN)) && r;
    // The result value is required.
    r = p && ScalarExpression(b, l + 1) && r;
    exit_section_(b, l, m, r, p, null);
    // Returns true once WHEN was seen.
    return r || p;
  }

  /* WhereClause ::= WHERE ConditionalExpression {pin("WHERE":1)} */
  public static boolean WhereClause(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "WhereClause")) return false;
    // Checks WHERE before opening a section.
    if (!nextTokenIs(b, DQL_WHERE)) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_WHERE_CLAUSE, null);
    boolean r, p;
    r = consumeToken(b, DQL_WHERE);
    // WHERE is the pin; the clause is kept even if the condition fails.
    p = r; // pin = "WHERE"
    // The condition uses the full OR and AND grammar.
    r = r && ConditionalExpression(b, l + 1);
    exit_section_(b, l, m, r, p, null);
    // Returns true once WHERE was seen, so later optional clauses are still tried.
    return r || p;
  }

  // ----------------------------- names and values -----------------------------

  /* aliased_name ::= identifier COLON identifier */
  public static boolean aliased_name(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "aliased_name")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_ALIASED_NAME, "<aliased name>");
    boolean r;
    // Shop:Order reads Shop, a colon, then Order.
    r = identifier(b, l + 1);
    // The colon is required; its absence makes AbstractSchemaName fall back to
    // fully_qualified_name.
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
    // The custom function name comes from functionName.
    r = functionName(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* fully_qualified_name ::= namespaceReferenceExpression? identifier */
  public static boolean fully_qualified_name(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "fully_qualified_name")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_FULLY_QUALIFIED_NAME, "<fully qualified name>");
    boolean r;
    // The namespace prefix is optional and always succeeds.
    r = fully_qualified_name_0(b, l + 1);
    // The final identifier is required.
    r = r && identifier(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // namespaceReferenceExpression?
  private static boolean fully_qualified_name_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "fully_qualified_name_0")) return false;
    // Optional part; its result is ignored.
    namespaceReferenceExpression(b, l + 1);
    return true;
  }

  /* identifier ::= identifierOrToken */
  public static boolean identifier(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "identifier")) return false;
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_IDENTIFIER, "<identifier>");
    boolean r;
    // The identifier node wraps whatever identifierOrToken reads.
    r = identifierOrToken(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /* integer ::= NUMBER */
  public static boolean integer(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "integer")) return false;
    // Checks NUMBER before opening a section.
    if (!nextTokenIs(b, DQL_NUMBER)) return false;
    PsiBuilder.Marker m = enter_section_(b);
    boolean r;
    // A single NUMBER token becomes a DQL_INTEGER node.
    r = consumeToken(b, DQL_NUMBER);
    exit_section_(b, m, DQL_INTEGER, r);
    return r;
  }

  /* namespaceReferenceExpression ::= (identifier BACKSLASH)* */
  public static boolean namespaceReferenceExpression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "namespaceReferenceExpression")) return false;
    // This section always closes with success, so the rule matches even with zero namespace parts.
    PsiBuilder.Marker m = enter_section_(b, l, 0, DQL_NAMESPACE_REFERENCE_EXPRESSION, "<namespace reference expression>");
    // Position taken once before the loop and refreshed after each successful pass.
    int c = current_position_(b);
    while (true) {
      // For App\Entity\Order, passes read App\ and Entity\; the third reads Order but finds no
      // backslash, is rewound, and Order is left for fully_qualified_name.
      if (!namespaceReferenceExpression_0(b, l + 1)) break;
      if (!empty_element_parsed_guard_(b, "namespaceReferenceExpression", c)) break;
      c = current_position_(b);
    }
    // Closed with true whatever the loop found, so the node exists even when empty.
    exit_section_(b, l, m, true, false, null);
    return true;
  }

  // identifier BACKSLASH
  private static boolean namespaceReferenceExpression_0(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "namespaceReferenceExpression_0")) return false;
    PsiBuilder.Marker m = enter_section_(b);
    boolean r;
    // Identifier and backslash as one unit.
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
    // Each statement rule checks its first keyword, so only the one matching SELECT, UPDATE or
    // DELETE does any work.
    r = SelectStatement(b, l + 1);
    if (!r) r = UpdateStatement(b, l + 1);
    // r is false when none of the three keywords starts the input.
    if (!r) r = DeleteStatement(b, l + 1);
    return r;
  }
}
