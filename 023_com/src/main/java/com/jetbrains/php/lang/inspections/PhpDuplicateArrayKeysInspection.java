/*
 * Reports repeated keys within a single PHP array literal. For each array creation expression, the
 * visitor walks the key/value entries in source order and turns each key into a string with
 * PhpCodeInsightUtil.toString. Each string is recorded in a set that belongs to that one array.
 * The second and later occurrences are reported on their key element, with no quick fix, while
 * entries without a key and keys that convert to null are skipped.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpDuplicateArrayKeysInspection extends PhpInspection {
    public static final String PROBLEM = PhpBundle.message("inspection.duplicate.array.keys.problem");

    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
                final Iterable<ArrayHashElement> hashElements = expression.getHashElements();
                // The set is created anew for each array expression, so keys are only compared
                // against siblings in the same literal.
                final Set<String> arrayKeys = new HashSet<>();
                for(ArrayHashElement hashElement : hashElements) {
                    final PhpPsiElement firstChild = hashElement.getKey();
                    if (firstChild != null) {
                        final String key = PhpCodeInsightUtil.toString(firstChild);
                        // Set.add returns false when the string is already present, so in ['a' =>
                        // 1, 'a' => 2, 'a' => 3] the first key is stored and the second and third
                        // are flagged. The first occurrence is never flagged, and keys are
                        // compared by their converted string, not by PSI identity.
                        if (key != null && !arrayKeys.add(key)) {
                            holder.registerProblem(firstChild, PROBLEM, LocalQuickFix.EMPTY_ARRAY);
                        }
                    }
                }

            }
        };
        return visitor;
    }
}
