/*
 * Reports each use of PHP's @ error-suppression operator as a code smell, highlighting only the
 * operator token rather than the whole expression. It is off by default and shows at weak-warning
 * level once enabled.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpUsageOfSilenceOperatorInspection extends PhpInspection {
    /**
     * The problem text is read from the message bundle once, when the class loads.
     */
    public static final String PROBLEM = PhpBundle.message("inspection.usage.of.silence.operator.problem");

    @Nls
    @NotNull
    public String getDisplayName() {
        return "Usage of silence operator";
    }

    @NotNull
    public String[] getGroupPath() {
        return GROUP_PATH_CODE_SMELL;
    }

    @Override
    public boolean isEnabledByDefault() {
        return false;
    }

    @NotNull
    @Override
    public HighlightDisplayLevel getDefaultLevel() {
        return HighlightDisplayLevel.WEAK_WARNING;
    }

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpUnaryExpression(UnaryExpression expr) {
                PsiElement operation = expr.getOperation();
                // Unary expressions carry other operators too, so the token type is checked, and a
                // missing operation element is skipped.
                if (operation != null && operation.getNode().getElementType() == PhpTokenTypes.opSILENCE) {
                    holder.registerProblem(operation, PROBLEM);
                }
            }
        };
    }
}
