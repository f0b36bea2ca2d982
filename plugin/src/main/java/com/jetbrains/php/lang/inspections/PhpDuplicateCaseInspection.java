/*
 * Reports case labels in a PHP switch that repeat an earlier label. For each switch, the visitor
 * turns each non-empty case condition into a key with convertToString and adds it to a set that
 * belongs to that switch. A failed add marks the condition as a duplicate. It is reported with the
 * "#ref" message on the fly or a generic one in batch, with no fixes.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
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
    private static final String DESCRIPTION = "Duplicate case expression: #ref";

    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpSwitch(PhpSwitch switchStatement) {
                // The set is fresh for each switch, so labels in nested or separate switches never
                // collide.
                Set<String> conditions = new THashSet<>();

                for (PhpCase phpCase : switchStatement.getAllCases()) {
                    PhpPsiElement condition = phpCase.getCondition();

                    // Conditions that are null or have empty text are skipped and never enter the
                    // set.
                    if (condition != null && condition.getTextLength() > 0) {
                        String key = convertToString(condition);
                        if (!conditions.add(key)) {
                            holder.registerProblem(condition, isOnTheFly ? DESCRIPTION : DESCRIPTION_BATCH, LocalQuickFix.EMPTY_ARRAY);
                        }
                    }
                }
            }
        };
        return visitor;
    }

    /**
     * Builds the comparison key. A string literal whose unquoted content parses as a double
     * becomes that content trimmed, so '21 ' and "21" both give 21 and match the bare numeric
     * label 21, whose text is also 21. The string "021" stays 021 and does not match 21.
     */
    private static String convertToString(@NotNull PsiElement element) {
        if (element instanceof StringLiteralExpression) {
            String unquotedString = PhpCodeInsightUtil.toString(element);
            if (unquotedString != null) {
                try {
                    Double.parseDouble(unquotedString);
                    // basically "021" and "21" should be duplicate cases in switch, but is not in fact
                    // numeric string trimming considered valid in this case: "21 ", "021 "
                    return unquotedString.trim();
                }
                catch (NumberFormatException ignored) {
                }
                // Non-numeric string content is wrapped in single quotes, so 'abc' and "abc" match
                // each other but not a bare constant whose text is abc.
                return "'" + unquotedString + "'";
            }
        }
        // Any other expression, or a string literal whose content cannot be extracted, is compared
        // by its raw source text, so 1+1 and 2 count as different labels.
        return element.getText();
    }
}
