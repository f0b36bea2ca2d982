/*
 * Rewrites a negated parenthesized condition such as `!(a && b)` into an equivalent expression
 * without the outer negation, as an editor intention. isAvailable and invoke both use
 * getNegativeExpression to find the `( ... )` that sits directly under a `!`. invoke passes its
 * content to invertExpression, parses the returned text as a PHP expression and swaps it in for
 * the whole `!( ... )`. invertExpression works recursively: it applies De Morgan's laws through
 * the two static operator tables, flips comparisons, strips double negation and swaps boolean
 * constants. Everything else falls back to a plain `!` prefix.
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

    /**
     * Keyed by the original logical operator's token type; each value holds the text of the
     * operator that replaces it under De Morgan's laws, plus that replacement's binding priority.
     */
    private static final Map<IElementType, PhpLogicalOperator> logicalInvert = new THashMap<IElementType, PhpLogicalOperator>();

    /**
     * Maps each comparison token to its logical opposite, e.g. `>` becomes `<=` rather than `<`,
     * so `!(a > b)` keeps its meaning.
     */
    private static final Map<IElementType, String> compareInvert = new THashMap<IElementType, String>();

    static {
        // Priority 0 belongs to the produced `||`/`or` and 1 to the produced `&&`/`and`. The
        // higher number binds tighter, which the parenthesizing test in invertExpression relies
        // on.
        logicalInvert.put(PhpTokenTypes.opAND, new PhpLogicalOperator(0, "||"));
        logicalInvert.put(PhpTokenTypes.opOR, new PhpLogicalOperator(1, "&&"));
        logicalInvert.put(PhpTokenTypes.opLIT_AND, new PhpLogicalOperator(0, "or"));
        logicalInvert.put(PhpTokenTypes.opLIT_OR, new PhpLogicalOperator(1, "and"));

        compareInvert.put(PhpTokenTypes.opEQUAL, "!=");
        compareInvert.put(PhpTokenTypes.opNOT_EQUAL, "==");
        compareInvert.put(PhpTokenTypes.opIDENTICAL, "!==");
        compareInvert.put(PhpTokenTypes.opNOT_IDENTICAL, "===");
        compareInvert.put(PhpTokenTypes.opGREATER, "<=");
        compareInvert.put(PhpTokenTypes.opGREATER_OR_EQUAL, "<");
        compareInvert.put(PhpTokenTypes.opLESS, ">=");
        compareInvert.put(PhpTokenTypes.opLESS_OR_EQUAL, ">");
    }

    @NotNull
    public String getFamilyName() {
        return NAME;
    }

    @NotNull
    public String getText() {
        return NAME;
    }

    public boolean isAvailable(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiElement element) {
        // The intention is offered only when the caret sits inside a parenthesized expression that
        // is the direct operand of a `!`.
        PsiElement negativeExpression = getNegativeExpression(element);
        return negativeExpression != null;
    }

    public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiElement element) throws IncorrectOperationException {
        PsiElement expression = getNegativeExpression(element);
        // invoke repeats the lookup isAvailable made, so a non-null parenthesized result is
        // expected here.
        assert expression instanceof ParenthesizedExpression;
        PhpPsiElement value_2 = ((ParenthesizedExpression)expression).getArgument();
        if (expression.getParent() != null && (value_2 instanceof PhpExpression)) {
            String expressionText = invertExpression((PhpExpression) value_2, 0);
            PhpExpression createdExpression = PhpPsiElementFactory.createPhpPsiFromText(project, PhpExpression.class, expressionText);
            // The parent is the unary `!` itself, so replacing it drops both the negation and the
            // outer parentheses.
            PhpCodeEditUtil.replace(expression.getParent(), createdExpression);
        }

    }

    /**
     * Inverts PHP expressions; any other element, or null, is returned as its raw text or as an
     * empty string.
     */
    public static String invert(@Nullable PsiElement expression, int parentOperatorPriority) {
        if (expression instanceof PhpExpression) {
            return invertExpression((PhpExpression) expression, parentOperatorPriority);
        }
        return safeGetText(expression);
    }

    /**
     * Builds the text of the logical opposite of expression. parentOperatorPriority tells how
     * tightly the surrounding context binds: 0 at top level, a logical operator's priority for its
     * operands, and 2 inside parentheses.
     */
    @NotNull
    public static String invertExpression(@NotNull PhpExpression expression, int parentOperatorPriority) {
        String text;
        if (expression instanceof UnaryExpression) {
            UnaryExpression unaryExpression = (UnaryExpression) expression;
            PsiElement operation = unaryExpression.getOperation();
            // `!x` inverts to just `x`: the double negation cancels out. Other unary operators
            // fall through to negate.
            if (operation != null && PhpPsiUtil.isOfType(operation, PhpTokenTypes.opNOT)) {
                text = safeGetText(unaryExpression.getValue_2());
                assert text != null;
                return text;
            }
        }
        else if (expression instanceof BinaryExpression) {
            BinaryExpression binaryExpression = (BinaryExpression) expression;

            PsiElement operation = binaryExpression.getOperation();
            IElementType operationType = operation == null ? null : operation.getNode().getElementType();

            // De Morgan: each operand is inverted recursively and the operator is swapped. For
            // `!(a && (b || c))` the top becomes `||` at priority 0, giving `!a||(!b&&!c)`.
            if (logicalInvert.containsKey(operationType)) {
                PhpLogicalOperator operator = logicalInvert.get(operationType);
                int operatorPriority = operator.getPriority();

                StringBuilder builder = new StringBuilder();

                builder.append(invert(binaryExpression.getLeftOperand(), operatorPriority));
                builder.append(operator.getText());
                builder.append(invert(binaryExpression.getRightOperand(), operatorPriority));

                // Parentheses are added only when the context binds tighter than the new operator.
                // Inside an `&&` context (1), a produced `||` (0) is wrapped; at top level (0) it
                // is not.
                String str = parentOperatorPriority > operatorPriority ?
                        "("+builder.toString()+")" : builder.toString();
                assert str != null;
                return str;
            }
            // Comparison operands are copied unchanged; only the operator flips, so `a == b`
            // becomes `a!=b`.
            if (compareInvert.containsKey(operationType)) {
                StringBuilder builder = new StringBuilder(safeGetText(binaryExpression.getLeftOperand()));

                builder.append(compareInvert.get(operationType));

                builder.append(safeGetText(binaryExpression.getRightOperand()));

                text = builder.toString();
                assert text != null;
                return text;
            }
        }
        else if (expression instanceof ParenthesizedExpression) {
            // Priority 2 exceeds both logical priorities, so an inverted `&&` or `||` result
            // inside existing parentheses keeps its own parentheses.
            text = invert(((ParenthesizedExpression)expression).getArgument(), 2);
            assert text != null;
            return text;
        }
        else if (expression instanceof ConstantReference) {
            final ConstantReference constantReference = (ConstantReference)expression;
            // Only the true and false constants invert to a literal; other constants fall through
            // to negate.
            if (PhpLangUtil.isFalse(constantReference)) {
                text = "true";
                assert text != null;
                return text;
            }
            else if (PhpLangUtil.isTrue(constantReference)) {
                text = "false";
                assert text != null;
                return text;
            }
        }

        // Fallback for any expression not handled above, including binary operators missing from
        // both tables, e.g. `a + b` becomes `!(a+b)`.
        text = negate(expression);
        assert text != null;
        return text;
    }

    @NotNull
    private static String negate(@NotNull final PsiElement expression) {
        StringBuilder builder = new StringBuilder("!");
        // References and parenthesized expressions already bind as a single unit, so `!` is
        // prefixed directly. Anything else is wrapped so the `!` applies to the whole expression.
        if (expression instanceof PhpReference || expression instanceof ParenthesizedExpression ) {
            builder.append(expression.getText());
        }
        else {
            builder.append("(");
            builder.append(expression.getText());
            builder.append(")");
        }
        String result = builder.toString();
        assert result != null;
        return result;
    }

    private static String safeGetText(@Nullable PsiElement expression) {
        return expression == null ? "" : expression.getText();
    }

    @Nullable
    private static PsiElement getNegativeExpression(@NotNull final PsiElement element) {
        // Searches upward from the caret element for the first parenthesized expression whose
        // parent is a unary `!`, returning null when none exists.
        return PhpPsiUtil.getParentByCondition(element, false, new Condition<PsiElement>() {
            public boolean value(PsiElement psiElement) {
                if (psiElement.getParent() instanceof UnaryExpression) {
                    final PsiElement operation = ((UnaryExpression) psiElement.getParent()).getOperation();
                    if (operation != null && PhpPsiUtil.isOfType(operation, PhpTokenTypes.opNOT)) {
                        return psiElement instanceof ParenthesizedExpression;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Immutable pair of replacement operator text and its priority, used only as a value in
     * logicalInvert.
     */
    private static class PhpLogicalOperator {

        private PhpLogicalOperator(int priority, @NotNull String myText) {
            this.myPriority = priority;
            this.myText = myText;
        }

        private String getText() {
            return myText;
        }

        private int getPriority() {
            return myPriority;
        }

        private String myText;
        private int myPriority;
    }

}
