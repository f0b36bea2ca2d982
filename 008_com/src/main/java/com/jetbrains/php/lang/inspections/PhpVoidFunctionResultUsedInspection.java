/*
 * Warns when code uses the result of a function or method call whose resolved type is void, with
 * separate message keys for function calls and method calls. Both visitor callbacks pass their
 * reference to analyzeCall, and method references inside trait use rules are skipped first.
 * analyzeCall resolves the global type, then decides whether the call's value is really consumed.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpVoidFunctionResultUsedInspection extends PhpInspection {
    /**
     * Bundle keys, not message text; analyzeCall formats them with the called name.
     */
    public static final String PROBLEM_1_DESCRIPTION = "inspection.void.function.result.used.problem1";
    public static final String PROBLEM_2_DESCRIPTION = "inspection.void.function.result.used.problem2";

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpFunctionCall(FunctionReference reference) {
                analyzeCall(reference, holder, PROBLEM_1_DESCRIPTION);
            }

            @Override
            public void visitPhpMethodReference(MethodReference reference) {
                // method references inside trait use rules are skipped
                if (PhpPsiUtil.isOfType(reference.getParent(), PhpStubElementTypes.TRAIT_USE_RULE)) {
                    return;
                }

                analyzeCall(reference, holder, PROBLEM_2_DESCRIPTION);
            }
        };

        return visitor;
    }

    private static void analyzeCall(@NotNull FunctionReference reference,
                                    @NotNull ProblemsHolder holder,
                                    @NotNull String problemDescription) {
        String name = reference.getName();
        // Calls without a usable name are skipped, since the message needs the name.
        if (StringUtil.isEmptyOrSpaces(name)) {
            return;
        }

        // The type is made global first, so only a call that resolves to exactly void is reported.
        PhpType functionType = reference.getType().global(holder.getProject());

        if (!PhpType.equals(functionType, PhpType.VOID)) {
            return;
        }

        PsiElement parent = reference.getParent();
        // A void call as the right operand of a short-circuit operator, as in $ok && log(), acts
        // as a conditional statement. It is reported only if the whole binary expression's result
        // is used. In any other binary position, such as voidCall() + 1, it is always reported.
        if (parent instanceof BinaryExpression) {
            BinaryExpression binaryExpression = (BinaryExpression) parent;
            PsiElement rightOperand = binaryExpression.getRightOperand();
            if (!(rightOperand == reference && PhpLangUtil.isShortCircuitOperator(binaryExpression.getOperationType())) || PhpCodeInsightUtil.isResultUsed(parent)) {
                holder.registerProblem(reference, PhpBundle.message(problemDescription, name));
            }
        }

        else if (PhpCodeInsightUtil.isResultUsed(reference)) {
            holder.registerProblem(reference, PhpBundle.message(problemDescription, name));
        }

    }
}
