/*
 * Rewrites `!( ... )` into an equivalent expression with the negation pushed inside. It swaps &&
 * with || and "and" with "or" (De Morgan), flips comparisons, drops double negation and swaps true
 * with false. getNegativeExpression finds the nearest parenthesized expression sitting under a
 * `!`, and it serves both isAvailable and invoke. invoke builds the inverted text through the
 * recursion invert → invertExpression → invertOperand, which returns to invert for each operand.
 * It parses the result with PhpPsiElementFactory and replaces the whole `!` expression. Nothing in
 * the PSI changes before that single replace, and any expression with no specific rule falls back
 * to negate, which puts a `!` in front.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSimplifyBooleanIntention extends PsiElementBaseIntentionAction {
    public static final String NAME = "Simplify boolean expression";

    @NotNull
    public String getFamilyName() {
        return NAME;
    }

    @Override
    @NotNull
    public String getText() {
        return NAME;
    }

    public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
        final PsiElement negativeExpression = getNegativeExpression(element);
        return negativeExpression != null;
    }

    public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiElement element)
            throws IncorrectOperationException {
        final PsiElement expression = getNegativeExpression(element);
        // invoke is reached after isAvailable found such an expression, so the lookup here returns
        // one as well.
        assert expression instanceof ParenthesizedExpression;
        PhpPsiElement argument = ((ParenthesizedExpression) expression).getArgument();
        // Arguments that are not PhpExpression leave the code unchanged.
        if (expression.getParent() != null && argument instanceof PhpExpression) {
            String result = invertExpression((PhpExpression) argument);
            PhpExpression e = PhpPsiElementFactory.createPhpPsiFromText(project, PhpExpression.class, result);
            // The parent is the `!` unary expression, so `!($a && $b)` is replaced whole by
            // `!$a||!$b`.
            PhpCodeEditUtil.replace(expression.getParent(), e);
        }
    }

    /**
     * Maps each logical operator to its De Morgan dual; the word forms carry surrounding spaces,
     * while the symbol forms give text such as !$a||!$b.
     */
    private static final Map<IElementType, String> logicalInvert = new THashMap<IElementType, String>();
    /**
     * Maps each comparison to its complement, built without spaces: `$a > $b` gives `$a<=$b`.
     */
    private static final Map<IElementType, String> compareInvert = new THashMap<IElementType, String>();

    static {
        logicalInvert.put(PhpTokenTypes.opAND, "||");
        logicalInvert.put(PhpTokenTypes.opOR, "&&");
        logicalInvert.put(PhpTokenTypes.opLIT_AND, " or ");
        logicalInvert.put(PhpTokenTypes.opLIT_OR, " and ");

        compareInvert.put(PhpTokenTypes.opEQUAL, "!=");
        compareInvert.put(PhpTokenTypes.opNOT_EQUAL, "==");
        compareInvert.put(PhpTokenTypes.opIDENTICAL, "!==");
        compareInvert.put(PhpTokenTypes.opNOT_IDENTICAL, "===");
        compareInvert.put(PhpTokenTypes.opGREATER, "<=");
        compareInvert.put(PhpTokenTypes.opGREATER_OR_EQUAL, "<");
        compareInvert.put(PhpTokenTypes.opLESS, ">=");
        compareInvert.put(PhpTokenTypes.opLESS_OR_EQUAL, ">");
    }

    public static String invert(@Nullable final PsiElement element) {
        if (element instanceof PhpExpression) {
            return invertExpression((PhpExpression) element);
        }
        // Non-expressions are not inverted; their text is kept and null gives an empty string.
        return safeGetText(element);
    }

    @NotNull
    public static String invertExpression(@NotNull PhpExpression expression) {
        if (expression instanceof UnaryExpression) {
            UnaryExpression unaryExpression = (UnaryExpression) expression;
            PsiElement operation = unaryExpression.getOperation();
            if (operation != null && PhpPsiUtil.isOfType(operation, PhpTokenTypes.opNOT)) {
                // Double negation: `!$a` inverts to `$a`.
                return safeGetText(unaryExpression.getValue());
            }
        } else if (expression instanceof BinaryExpression) {
            BinaryExpression binaryExpression = (BinaryExpression) expression;
            PsiElement operation = binaryExpression.getOperation();
            IElementType elementType = operation == null ? null : operation.getNode().getElementType();
            if (logicalInvert.containsKey(elementType)) {
                // Both operands are inverted and joined with the dual operator, so `$a && !$b`
                // gives `!$a||$b`.
                StringBuilder builder = new StringBuilder(invertOperand(binaryExpression.getLeftOperand()));
                builder.append(logicalInvert.get(elementType));
                builder.append(invertOperand(binaryExpression.getRightOperand()));

                // "and" and "or" bind looser than "=", so their result is bracketed: $x = !($a and $b)
                // gives $x = (!$a or !$b).
                boolean wordOperator = elementType == PhpTokenTypes.opLIT_AND || elementType == PhpTokenTypes.opLIT_OR;
                return wordOperator ? "(" + builder + ")" : builder.toString();
            }

            if (compareInvert.containsKey(elementType)) {
                // The operands are copied unchanged; only the operator is replaced.
                StringBuilder builder = new StringBuilder(safeGetText(binaryExpression.getLeftOperand()));
                builder.append(compareInvert.get(elementType));
                builder.append(safeGetText(binaryExpression.getRightOperand()));

                return builder.toString();
            }
        } else if (expression instanceof ParenthesizedExpression) {
            String element = invert(((ParenthesizedExpression) expression).getArgument());
            // The inner expression is inverted and bracketed again, so `($a == 1)` gives
            // `($a!=1)`; an empty result stays empty rather than becoming "()".
            return element.isEmpty() ? "" : "(" + element + ")";
        } else if (expression instanceof ConstantReference) {
            ConstantReference constantReference = (ConstantReference) expression;
            // `false` inverts to `true` and `true` to `false`; other constants fall through to
            // negate.
            if (PhpLangUtil.isFalse(constantReference)) {
                return "true";
            }

            if (PhpLangUtil.isTrue(constantReference)) {
                return "false";
            }
        }

        // Reached for any expression, or any operator, that no rule above handles.
        return negate(expression);
    }

    /**
     * An operand that inverts to && or || is bracketed, so the operator put beside it does not
     * regroup it: !($a && $b || $c) gives (!$a || !$b) && !$c.
     */
    private static String invertOperand(@Nullable PsiElement operand) {
        String inverted = invert(operand);
        IElementType type = operand instanceof BinaryExpression ? ((BinaryExpression) operand).getOperationType() : null;
        // Only operands whose own operator is && or || are bracketed, since that is where the
        // inverted text contains an operator that could regroup.
        return type == PhpTokenTypes.opAND || type == PhpTokenTypes.opOR ? "(" + inverted + ")" : inverted;
    }

    @NotNull
    private static String negate(@NotNull PsiElement expression) {
        StringBuilder builder = new StringBuilder("!");
        // References and parenthesized expressions are prefixed directly, so `$x` gives `!$x`.
        // Anything else is bracketed first, so `$a + 1` gives `!($a + 1)`.
        if (expression instanceof PhpReference || expression instanceof ParenthesizedExpression) {
            builder.append(expression.getText());
        } else {
            builder.append("(").append(expression.getText()).append(")");
        }

        return builder.toString();
    }

    private static String safeGetText(@Nullable PsiElement expression) {
        return expression == null ? "" : expression.getText();
    }

    // finds a parenthesized expression directly under a "!" operator
    @Nullable
    private static PsiElement getNegativeExpression(@NotNull PsiElement element) {
        // Searches upward from the caret element for the first node that passes the condition
        // below.
        return PhpPsiUtil.getParentByCondition(element, false, new Condition<PsiElement>() {
            @Override
            public boolean value(PsiElement element) {
                if (element.getParent() instanceof UnaryExpression) {
                    PsiElement operation = ((UnaryExpression) element.getParent()).getOperation();
                    if (operation != null && PhpPsiUtil.isOfType(operation, PhpTokenTypes.opNOT)) {
                        // A `!` applied to anything unparenthesized, such as `!$a`, does not
                        // match, so the intention is offered only for `!( ... )`.
                        return element instanceof ParenthesizedExpression;
                    }
                }
                return false;
            }
        });
    }
}
