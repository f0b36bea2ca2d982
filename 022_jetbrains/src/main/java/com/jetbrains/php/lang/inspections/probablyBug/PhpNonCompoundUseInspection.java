/*
 * Warns about a PHP use statement whose imported name has no namespace part, such as use Foo;,
 * placed outside any class. The visitor skips use statements that sit inside a class and looks up
 * the element to highlight. It reports that element when the name belongs to the root namespace
 * with no qualifier. The #ref placeholder in the message is filled with the highlighted element's
 * text.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpNonCompoundUseInspection extends PhpInspection {
    private static final String DESCRIPTION_TEMPLATE = "The use statement with non-compound name '#ref' has no effect";
    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpUse(final PhpUse expression) {
                // use statements inside a class are not imports
                if (PhpPsiUtil.getParentByCondition(expression, false, PhpClass.INSTANCEOF) != null) {
                    return;
                }
                final PsiElement namePsiElement = PhpPsiUtil.getParentByCondition(expression, false, PhpUse.INSTANCEOF);
                // A missing or zero-length element gives no text to mark, so nothing is reported.
                if (namePsiElement == null || namePsiElement.getTextLength() == 0) {
                    return;
                }
                if (isNonCompoundUseName(expression)) {
                    holder.registerProblem(namePsiElement, DESCRIPTION_TEMPLATE, LocalQuickFix.EMPTY_ARRAY);
                }
            }

            // Both tests must hold. The namespace name must be the bare backslash, and the FQN
            // must equal the FQN form of the short name under class-name comparison. For use Foo;
            // that means the namespace is \ and both sides of the second test are \Foo.
            public boolean isNonCompoundUseName(final PhpUse expression) {
                return "\\".equals(expression.getNamespaceName()) &&
                        PhpLangUtil.equalsClassNames(expression.getFQN(), PhpLangUtil.toFQN(expression.getName()));
            }
        };
        return visitor;
    }
}
