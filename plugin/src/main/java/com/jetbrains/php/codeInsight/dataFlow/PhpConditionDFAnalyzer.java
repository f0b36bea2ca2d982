package com.jetbrains.php.codeInsight.dataFlow;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see PhpConditionInstruction
 */
public abstract class PhpConditionDFAnalyzer<E> extends PhpDFAnalyzer<E> {
    /**
     * The comparisons that hold when their operands are equal; a comparison taken with a result
     * that differs from membership here tells that the operands differ.
     */
    protected static final TokenSet EQUALITY_TOKENS = TokenSet.create(PhpTokenTypes.opEQUAL, PhpTokenTypes.opIDENTICAL);

    /**
     * Final so every condition instruction goes through the recursive walk below with the branch
     * outcome it records.
     */
    @Override
    @NotNull
    public final E performDFA(@NotNull PhpConditionInstruction instruction) {
        return performDFA(instruction.getCondition(), instruction.getResult());
    }

    @NotNull
    protected E performDFA(@Nullable PsiElement condition, boolean result) {
        // Null, unknown operators and other expression kinds all fall through to the empty result
        // instead of being analysed.
        if (condition != null) {
            if (condition instanceof UnaryExpression) {
                UnaryExpression unaryExpression = (UnaryExpression) condition;

                PsiElement operation = unaryExpression.getOperation();
                if (operation != null) {
                    IElementType operator = operation.getNode().getElementType();

                    // Negation flips which branch outcome the operand must satisfy, so "!$a" taken
                    // as true is analysed as "$a" taken as false.
                    if (operator == PhpTokenTypes.opNOT) {
                        return performDFA(unaryExpression.getValue_2(), !result);
                    }
                }
            } else {
                if (condition instanceof BinaryExpression) {
                    BinaryExpression binaryExpression = (BinaryExpression) condition;

                    PsiElement operation = binaryExpression.getOperation();
                    if (operation != null) {
                        IElementType operator = operation.getNode().getElementType();

                        // Both operands are analysed under the same outcome; and() and or() below
                        // combine them as that outcome needs.
                        if (PhpTokenTypes.tsAND_OPS.contains(operator)) {
                            E leftResult = performDFA(binaryExpression.getLeftOperand(), result);
                            E rightResult = performDFA(binaryExpression.getRightOperand(), result);
                            return and(leftResult, rightResult, result);
                        } else {
                            if (PhpTokenTypes.tsOR_OPS.contains(operator)) {
                                E leftResult = performDFA(binaryExpression.getLeftOperand(), result);
                                E rightResult = performDFA(binaryExpression.getRightOperand(), result);
                                return or(leftResult, rightResult, result);
                            }
                            else if (EQUALITY_TOKENS.contains(operator) || operator == PhpTokenTypes.opNOT_EQUAL ||
                                     operator == PhpTokenTypes.opNOT_IDENTICAL) {
                                // `$a == true`, `false !== $a` ... are read as the other operand
                                // taken with the outcome the comparison gives it.
                                E fromBooleanComparison = performDFAFromBooleanComparison(binaryExpression.getLeftOperand(),
                                                                                          binaryExpression.getRightOperand(), operator, result);
                                if (fromBooleanComparison == null) {
                                    fromBooleanComparison = performDFAFromBooleanComparison(binaryExpression.getRightOperand(),
                                                                                            binaryExpression.getLeftOperand(), operator, result);
                                }
                                if (fromBooleanComparison != null) {
                                    return fromBooleanComparison;
                                }
                            }
                        }
                    }
                } else {
                    if (condition instanceof ParenthesizedExpression) {
                        // Parentheses add no meaning, so the inner expression is analysed with the
                        // same outcome.
                        return performDFA(((ParenthesizedExpression) condition).extract(), result);
                    }
                }
            }
        }

        // unknown or unsupported condition
        E empty = getEmpty();
        // Subclasses must return a non-null empty value, otherwise every unsupported condition
        // throws here.
        if (empty != null) {
            return empty;
        }

        throw new IllegalStateException();
    }

    @NotNull
    public abstract E and(@NotNull E leftOperand, @NotNull E rightOperand);

    @NotNull
    public abstract E or(@NotNull E leftOperand, @NotNull E rightOperand);

    /**
     * As and(), told the outcome the whole condition is taken with; taken as false, only one
     * operand needs to have failed, so by default the operands are combined with or().
     */
    @NotNull
    public E and(@NotNull E leftOperand, @NotNull E rightOperand, boolean conditionResult) {
        return conditionResult ? and(leftOperand, rightOperand) : or(leftOperand, rightOperand);
    }

    /**
     * As or(), told the outcome the whole condition is taken with; taken as false, both operands
     * failed, so by default they are combined with and().
     */
    @NotNull
    public E or(@NotNull E leftOperand, @NotNull E rightOperand, boolean conditionResult) {
        return conditionResult ? or(leftOperand, rightOperand) : and(leftOperand, rightOperand);
    }

    /**
     * A comparison of left with the literal true or false, as left alone taken with the outcome the
     * comparison implies; null when right is no such literal.
     */
    @Nullable
    protected E performDFAFromBooleanComparison(PsiElement left, PsiElement right, IElementType operationType, boolean result) {
        boolean equal = EQUALITY_TOKENS.contains(operationType) == result;
        if (PhpLangUtil.isTrue(right)) {
            return performDFA(left, equal);
        }
        if (PhpLangUtil.isFalse(right)) {
            return performDFA(left, !equal);
        }
        return null;
    }

    /**
     * Returned for conditions this analyzer cannot interpret; must not be null.
     */
    protected abstract E getEmpty();
}
