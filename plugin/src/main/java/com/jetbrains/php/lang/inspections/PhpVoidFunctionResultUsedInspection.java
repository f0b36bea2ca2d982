/*
 * Reports calls to functions and methods whose resolved return type is void when the call's value
 * is consumed. Both call kinds go to one shared check with a different bundle key, and that key is
 * formatted with the called name into the message. The check drops unnamed calls and non-void
 * types before it looks at how the parent uses the value.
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
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpVoidFunctionResultUsedInspection extends PhpInspection {

    public static final String DISPLAY_NAME = PhpBundle.message("inspection.void.function.result.used.display.name");
    /**
     * These two are bundle keys, not texts; analyzeCall resolves them with the call name as
     * argument.
     */
    public static final String PROBLEM_1_DESCRIPTION = "inspection.void.function.result.used.problem1";
    public static final String PROBLEM_2_DESCRIPTION = "inspection.void.function.result.used.problem2";


    @NotNull
    @Override
    public String[] getGroupPath() {
        return GROUP_PATH_PROBABLY_BUG;
    }

    @Nls
    @NotNull
    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpFunctionCall(FunctionReference reference) {

                analyzeCall(reference, holder, PROBLEM_1_DESCRIPTION);
            }

            @Override
            public void visitPhpMethodReference(MethodReference reference) {
                PsiElement parent = reference.getParent();
                // A method reference whose parent is a trait use rule is skipped, so no type check
                // runs for it.
                if (parent.getNode().getElementType() == PhpStubElementTypes.TRAIT_USE_RULE) {
                    return;
                }

                analyzeCall(reference, holder, PROBLEM_2_DESCRIPTION);
            }
        };
    }

    private static void analyzeCall(@NotNull FunctionReference reference, @NotNull ProblemsHolder holder, @NotNull String problemDescription) {
        String name = reference.getName();
        if (StringUtil.isEmptyOrSpaces(name)) {
            return;
        }

        // The type is made global against the project before the comparison, and only a type equal
        // to VOID passes, so a union of void and int is not reported.
        PhpType functionType = reference.getType().global(holder.getProject());
        if (!PhpType.equals(functionType, PhpType.VOID)) {
            return;
        }

        PsiElement parent = reference.getParent();
        if (parent instanceof BinaryExpression) {
            BinaryExpression binaryExpression = (BinaryExpression) parent;
            PsiElement rightOperand = binaryExpression.getRightOperand();
            PsiElement operation = binaryExpression.getOperation();
            // For a short-circuit operator like "$ok or log()", the right call's value matters
            // only if the whole expression's value is used; any other operand's value is used.
            if (rightOperand == reference && operation != null && PhpLangUtil.isShortCircuitOperator(operation.getNode().getElementType())) {
                // Example: the statement "$ok or log();" discards the whole expression, so nothing
                // is reported, while in "$r = ($ok || log());" the value is assigned and the call
                // is reported.
                if (PhpCodeInsightUtil.isResultUsed(parent)) {
                    holder.registerProblem(reference, PhpBundle.message(problemDescription, name));
                }
            }
            else {
                // Left operands, and operands of other operators, always count as used without
                // consulting isResultUsed.
                holder.registerProblem(reference, PhpBundle.message(problemDescription, name));
            }
        }
        else if (PhpCodeInsightUtil.isResultUsed(reference)) {
            holder.registerProblem(reference, PhpBundle.message(problemDescription, name));
        }
    }
}
