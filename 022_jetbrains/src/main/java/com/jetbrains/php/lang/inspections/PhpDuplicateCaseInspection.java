/*
 * Reports case labels that repeat an earlier label of the same switch. For each switch, the
 * visitor turns every non-empty case condition into a normalized string key. It flags any
 * condition whose key is already in that switch's set. convertToString does the normalization so
 * that string literals are compared by content, not by quoting style.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpDuplicateCaseInspection extends PhpInspection {

    private static final String DESCRIPTION_BATCH = "Duplicate case expression";
    /**
     * The on-the-fly message names the condition through #ref; batch runs use the plain text
     * above.
     */
    private static final String DESCRIPTION = "Duplicate case expression: #ref";

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpSwitch(PhpSwitch switchStatement) {
                Set<String> conditions = new THashSet<String>();
                for (PhpCase phpCase : switchStatement.getAllCases()) {
                    PhpPsiElement condition = phpCase.getCondition();
                    // Cases with no condition or with empty condition text are never added or
                    // reported.
                    if (condition != null && condition.getTextLength() > 0) {
                        String key = convertToString(condition);
                        if (!conditions.add(key)) {
                            holder.registerProblem(
                                    condition,
                                    isOnTheFly ? DESCRIPTION : DESCRIPTION_BATCH
                            );
                        }
                    }
                }
            }
        };
    }

    /**
     * A string literal whose unquoted content parses as a double becomes that content trimmed, so
     * " 1" gives "1" and matches a bare 1. Any other literal is re-quoted in single quotes, so "a"
     * and 'a' both give 'a'. Non-literals, and literals toString cannot unquote, use their raw
     * text.
     */
    private static String convertToString(@NotNull PsiElement element) {
        if (element instanceof StringLiteralExpression) {
            String unquotedString = PhpCodeInsightUtil.toString(element);
            if (unquotedString != null) {
                try {
                    Double.parseDouble(unquotedString);
                    return unquotedString.trim();
                } catch (NumberFormatException ignore) {
                    return "'" + unquotedString + "'";
                }
            }
        }
        return element.getText();
    }
}
