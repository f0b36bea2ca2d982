/*
 * Reports parentheses around a PHP new expression when the wrapped result is used at once for a
 * field access, a call or an array access. It offers the companion inspection's quick fix to drop
 * them.
 */
package com.jetbrains.php.lang.inspections.codeStyle

import com.intellij.codeInspection.ProblemsHolder
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression
import com.jetbrains.php.lang.psi.elements.FieldReference
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.NewExpression
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpParenthesesCanBeOmittedForNewCallBuildVisitor(private val holder: ProblemsHolder) : PhpElementVisitor() {
    override fun visitPhpNewExpression(expression: NewExpression) {
        // Runs when the expression has no class reference or has a parameter list. In `(new
        // Foo())->bar()` the parent is a ParenthesizedExpression whose parent is a reference, so
        // it is reported.
        if (expression.classReference == null || expression.parameterList != null) {
            var firstParenthesizedExpressionAfterNewExpressionParent = expression.parent as? ParenthesizedExpression ?: return
            // Climb to the outermost of nested parentheses around the new expression
            while (firstParenthesizedExpressionAfterNewExpressionParent.parent is ParenthesizedExpression) {
                firstParenthesizedExpressionAfterNewExpressionParent =
                    firstParenthesizedExpressionAfterNewExpressionParent.parent as ParenthesizedExpression
            }
            // For `((new Foo()))[0]` the climb ends at the outer parentheses, whose parent is the
            // array access, and that outer node is the one highlighted.
            val memberAccessParent = firstParenthesizedExpressionAfterNewExpressionParent.parent

            if ((memberAccessParent is FieldReference) || (memberAccessParent is FunctionReference) || (memberAccessParent is ArrayAccessExpression)) {
                holder.registerProblem(
                    firstParenthesizedExpressionAfterNewExpressionParent,
                    PhpBundle.message("inspection.parentheses.around.new.call.can.be.omitted"),
                    PhpParenthesesCanBeOmittedForNewCallInspection.ParenthesesCanBeOmittedForNewCallQuickFix
                )
            }
        }
    }
}
