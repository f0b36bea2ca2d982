/*
 * Reports PHP conditions whose whole expression is an assignment, such as if ($a = 1). The visitor
 * built in buildVisitor handles if, elseif, ternary, do-while, while and for nodes. It takes the
 * condition out of each one and passes it to checkCondition, which registers the problem on the
 * condition element through the shared holder.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAssignmentInConditionInspection extends PhpInspection {

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        PsiElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpIf(If ifStatement) {
                checkCondition(holder, ifStatement.getCondition());
            }

            @Override
            public void visitPhpElseIf(ElseIf elseIfStatement) {
                checkCondition(holder, elseIfStatement.getCondition());
            }

            @Override
            public void visitPhpTernaryExpression(TernaryExpression ternaryExpression) {
                checkCondition(holder, ternaryExpression.getCondition());
            }

            @Override
            public void visitPhpDoWhile(DoWhile doWhileStatement) {
                checkCondition(holder, doWhileStatement.getCondition());
            }

            @Override
            public void visitPhpWhile(While whileStatement) {
                checkCondition(holder, whileStatement.getCondition());
            }

            @Override
            public void visitPhpFor(For forStatement) {
                // Each expression in the for loop's condition part is checked separately, so an
                // assignment there is reported on its own element.
                for (PhpPsiElement condition : forStatement.getConditionalExpressions()) {
                    checkCondition(holder, condition);
                }
            }
        };
        return visitor;
    }

    /**
     * Only the top-level node counts: ($a = f()) !== null is a BinaryExpression at the top and is
     * not reported. A missing (null) condition also fails the instanceof test and reports nothing.
     */
    private static void checkCondition(@NotNull final ProblemsHolder holder, @Nullable PsiElement condition) {
        if (condition instanceof AssignmentExpression) {
            // The warning text comes from the bundle key, so it is the same for every construct
            // kind.
            final String description = PhpBundle.message("inspection.assignment.in.condition");
            holder.registerProblem(condition, description);
        }
    }
}
