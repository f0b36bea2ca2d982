/*
 * Flags PHP conditions that are themselves assignments, such as if ($a = 1). The visitor built
 * here sends each condition to one shared check: the condition of an if, elseif, ternary, while
 * and do-while, and every condition part of a for statement. That check reports the condition
 * element only when it is an assignment expression. The holder passed into buildVisitor is
 * captured by the anonymous visitor and receives every report it makes.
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

/*
* Reports an assignment used directly as the condition of an if, elseif, ternary, loop or for statement.
*/
public class PhpAssignmentInConditionInspection extends PhpInspection  {
    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpIf(If conditionalStatement) {
                checkCondition(holder, conditionalStatement.getCondition());
            }

            @Override
            public void visitPhpElseIf(ElseIf conditionalStatement) {
                checkCondition(holder, conditionalStatement.getCondition());
            }

            @Override
            public void visitPhpTernaryExpression(TernaryExpression conditionalExpression) {
                checkCondition(holder, conditionalExpression.getCondition());
            }

            @Override
            public void visitPhpDoWhile(DoWhile expression) {
                checkCondition(holder, expression.getCondition());
            }

            @Override
            public void visitPhpWhile(While expression) {
                checkCondition(holder, expression.getCondition());
            }

            @Override
            public void visitPhpFor(For expression) {
                // A for statement may hold several comma-separated condition parts, for example
                // for (; $x = next($a), $i < 3;). Each part is checked on its own, so an
                // assignment in any position is reported, and an empty condition list leads to no
                // checks.
                for (PhpPsiElement conditionalExpression : expression.getConditionalExpressions()) {
                    checkCondition(holder, conditionalExpression);
                }
            }
        };
        return visitor;
    }

    /**
     * A null condition fails the instanceof test, so nothing is reported for it. Only the
     * condition node itself is tested, so an assignment nested deeper, such as inside a
     * comparison, does not match.
     */
    private static void checkCondition(@NotNull ProblemsHolder holder, @Nullable final PsiElement condition) {
        if (condition instanceof AssignmentExpression) {
            holder.registerProblem(condition, PhpBundle.message("inspection.assignment.in.condition"));
        }
    }
}
