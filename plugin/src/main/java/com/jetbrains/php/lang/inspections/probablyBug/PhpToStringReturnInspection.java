/*
 * Flags __toString methods in concrete classes whose inferred return type, made global against the
 * project, does not admit string. The problem is anchored on the method's name element and uses a
 * fixed message.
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

/*
 *
 * Code inspection related to __toString() function implementation.
 */
public class PhpToStringReturnInspection extends PhpInspection {
    private static final String DESCRIPTION_TEMPLATE = "__toString method must return a string";


    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {


        PhpElementVisitor visitor = new PhpElementVisitor() {

            @Override
            public void visitPhpMethod(Method method) {
                if (PhpLangUtil.equalsMethodNames(method.getNameCS(), "__toString")) {
                    PhpClass aClass = method.getContainingClass();
                    PhpType type = method.getType().global(holder.getProject());
                    // Nothing is reported without a containing class, in abstract classes or
                    // traits, when the type is undefined, or when string is a subtype of the type;
                    // string|null passes while int is reported.
                    if (aClass == null ||
                            aClass.isAbstract() || aClass.isTrait() ||
                            type.isUndefined() ||
                            PhpType.isSubType(PhpType.STRING, type)) {
                        return;
                    }

                    // Without a name element there is nothing to mark, so the method is skipped.
                    PsiElement namePsiElement = PhpPsiUtil.getNamePsiElement(method);
                    if (namePsiElement == null) {
                        return;
                    }

                    holder.registerProblem(namePsiElement, DESCRIPTION_TEMPLATE);
                }
            }
        };

        return visitor;
    }

}
