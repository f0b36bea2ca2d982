/*
 * Reports a file- or namespace-level PHP use statement whose imported name has no namespace part,
 * such as `use Foo;`, because importing a root-namespace name under its own short name has no
 * effect. buildVisitor returns a visitor whose visitPhpUse runs three filters: uses inside a
 * class, empty elements and uses inside group braces. Only a use that passes all three is given to
 * isNonCompoundUseName, which decides whether the problem is registered.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpNonCompoundUseInspection extends PhpInspection {
    private final static String DESCRIPTION_TEMPLATE = "The use statement with non-compound name '#ref' has no effect";

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {

        return new PhpElementVisitor() {
            @Override
            public void visitPhpUse(PhpUse expression) {
                // Any use with a class among its ancestors is skipped, so only uses outside class
                // bodies are checked.
                if (PhpPsiUtil.getParentByCondition(expression, false, PhpClass.INSTANCEOF ) != null) {
                    return;
                }

                // The problem is registered on the element found by this non-strict search for a
                // PhpUse, and an element with no text is not reported.
                PsiElement namePsiElement = PhpPsiUtil.getParentByCondition(expression, false, PhpUse.INSTANCEOF);
                if (namePsiElement == null || namePsiElement.getTextLength() == 0) {
                    return;
                }

                if (PhpPsiUtil.isOfType(expression.getParent(), PhpElementTypes.USE_BRACES)) {
                    // Uses inside group braces are not reported
                    return;
                }

                if (isNonCompoundUseName(expression)) {
                    holder.registerProblem(namePsiElement, DESCRIPTION_TEMPLATE, LocalQuickFix.EMPTY_ARRAY);
                }
            }

            // True only when the namespace part is the root "\\" and the fully qualified name
            // equals the short name in fully qualified form. For `use Foo;` the namespace is "\\"
            // and the FQN "\\Foo" equals the qualified form of "Foo", so it is reported. `use
            // A\Foo;` fails the first test.
            public boolean isNonCompoundUseName(PhpUse expression) {
                return "\\".equals(expression.getNamespaceName()) && PhpLangUtil.equalsClassNames(expression.getFQN(), PhpLangUtil.toFQN(expression.getName()));
            }
        };
    }
}
