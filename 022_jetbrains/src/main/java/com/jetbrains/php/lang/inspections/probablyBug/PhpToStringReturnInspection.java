/*
 * Reports a `__toString` method whose inferred return type does not accept string, placing the
 * problem on the method's name. It only does this for methods inside a class that is neither
 * abstract nor a trait. A single method visitor does the whole check.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpToStringReturnInspection extends PhpInspection {
    private static final String DESCRIPTION_TEMPLATE = "__toString method must return a string";

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        final PhpElementVisitor visitor = new PhpElementVisitor() {

            @Override
            public void visitPhpMethod(Method method) {
                // The name comparison goes through PhpLangUtil.equalsMethodNames rather than plain
                // string equality.
                if (PhpLangUtil.equalsMethodNames(method.getNameCS(), "__toString")) {
                    PhpClass aClass = method.getContainingClass();
                    // The return type is made global against the project before it is compared
                    // with string.
                    PhpType type = method.getType().global(holder.getProject());
                    // Methods outside a class, in abstract classes or in traits, and methods with
                    // an undefined return type are skipped. A report is made only when
                    // PhpType.isSubType says string is not a subtype of the method's type.
                    if (aClass != null && !aClass.isAbstract() && !aClass.isTrait() && !type.isUndefined() && !PhpType.isSubType(PhpType.STRING, type)) {
                        PsiElement namePsiElement = PhpPsiUtil.getNamePsiElement(method);
                        // Without a name element there is nothing to anchor the problem to, so no
                        // report is made.
                        if (namePsiElement == null) return;
                        holder.registerProblem(namePsiElement, DESCRIPTION_TEMPLATE);
                    }
                }
            }
        };

        return visitor;
    }
}
