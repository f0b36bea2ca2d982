/*
 * Reports PHP expressions whose computed value is never used. Each visit method sends its
 * expression to analyzeExpression. That method asks PhpCodeInsightUtil.isResultUsed and registers
 * the shared message when the answer is false. Binary expressions with short-circuit operators,
 * and unary increment, decrement or silence expressions, are excluded before the check.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpExpressionResultUnusedInspection extends PhpInspection {
    /**
     * One message serves every kind of expression and both on-the-fly and batch runs.
     */
    public static final String PROBLEM_DESCRIPTION = PhpBundle.message("inspection.expression.result.unused.problem");

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        return new PhpElementVisitor() {
            public void visitPhpBinaryExpression(BinaryExpression expression) {
                // Operators for which isShortCircuitOperator is true are never reported, so a
                // statement such as f() or g() passes.
                if (!PhpLangUtil.isShortCircuitOperator(expression.getOperationType())) {
                    analyzeExpression(expression, holder);
                }
            }

            @Override
            public void visitPhpUnaryExpression(UnaryExpression expr) {
                // Increment, decrement and @ silence expressions are never reported, so $i++ as a
                // statement passes even though its value is discarded.
                if (!(PhpCodeInsightUtil.isIncrementOrDecrementExpression(expr) || PhpCodeInsightUtil.isSilenceExpression(expr))) {
                    analyzeExpression(expr, holder);
                }
            }

            public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
                analyzeExpression(expression, holder);
            }

            // Generic expression visit; what it receives goes through the same isResultUsed check
            // with no exclusions.
            public void visitPhpExpression(PhpExpression expression) {
                analyzeExpression(expression, holder);
            }

            public void visitPhpEmpty(PhpEmpty emptyExpression) {
                analyzeExpression(emptyExpression, holder);
            }

            public void visitPhpIsset(PhpIsset issetExpression) {
                analyzeExpression(issetExpression, holder);
            }

            public void visitPhpVariable(Variable variable) {
                analyzeExpression(variable, holder);
            }
        };
    }

    /**
     * The decision rests entirely on isResultUsed; a used result produces nothing.
     */
    private static void analyzeExpression(@NotNull PhpExpression psiElement, @NotNull ProblemsHolder holder) {
        if (!PhpCodeInsightUtil.isResultUsed(psiElement)) {
            holder.registerProblem(psiElement, PROBLEM_DESCRIPTION);
        }
    }
}
