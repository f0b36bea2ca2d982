/*
 * Reports calls written with the static "::" syntax that resolve to a non-static method, and
 * offers a fix that rewrites them as instance calls. The visitor skips trait use rules and unnamed
 * references, then resolves the target. Outside static methods it also allows self/parent/static
 * prefixes and calls from the declaring class or a subclass. On-the-fly runs attach
 * MakeCallDynamicQuickFix with a message naming the method, while batch runs report a generic
 * message with no fix. The fix swaps "::" for "->" and, when the class reference resolves to a
 * class, replaces it with a parenthesized new-expression.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpDynamicAsStaticMethodCallInspection extends PhpInspection {

    /**
     * Static fields initialize in textual order, so this instance must be declared before
     * MAKE_CALL_DYNAMIC_FIX_NAME, which reads its name at class initialization.
     */
    private static final LocalQuickFix MAKE_CALL_DYNAMIC_FIX = new MakeCallDynamicQuickFix();
    public static final String MAKE_CALL_DYNAMIC_FIX_NAME = MAKE_CALL_DYNAMIC_FIX.getName();
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {
            public void visitPhpMethodReference(MethodReference methodReference) {
                // A method reference whose parent is a trait use rule names a method inside a
                // trait adaptation rather than calling it, so it is never reported.
                if (PhpPsiUtil.isOfType(methodReference.getParent(), PhpStubElementTypes.TRAIT_USE_RULE)) {
                    return;
                }
                String methodName = methodReference.getName();
                if(methodName == null) {
                    return;
                }
                // Only "::" references are examined, and "->" calls fall through with no report.
                if(methodReference.isStatic()) {
                    PsiReference reference = methodReference.getReference();
                    if (reference != null) {
                        PsiElement resolvedElement = reference.resolve();
                        if (resolvedElement instanceof Method) {
                            Method method = (Method) resolvedElement;
                            if (!method.isStatic()) {
                                // Finds the method enclosing the call, stopping at a class
                                // boundary. The result is null when the call is not inside a
                                // method.
                                Method containingMethod = (Method)PhpPsiUtil.getParentByCondition(methodReference, true, Method.INSTANCEOF, PhpClass.INSTANCEOF);
                                // The exemptions below apply only when the call is outside any
                                // method or inside a non-static one. Inside a static method, every
                                // "::" call to an instance method goes straight to reporting.
                                if(containingMethod == null || !containingMethod.isStatic()) {
                                    // common practice - source method calls self non-static method as static
                                    PhpExpression classReference = methodReference.getClassReference();
                                    if (classReference == null) {
                                        return;
                                    }
                                    String classReferenceName = classReference.getName();
                                    // A self::, parent:: or static:: prefix from an instance
                                    // context is the accepted form named above and is never
                                    // reported.
                                    if ("parent".equals(classReferenceName) || "static".equals(classReferenceName) || "self".equals(classReferenceName)) {
                                        return;
                                    }
                                    final PhpClass referringClass = PsiTreeUtil.getParentOfType(methodReference, PhpClass.class);
                                    final PhpClass declaringClass = method.getContainingClass();
                                    // Example: B extends A, and an instance method of B calls
                                    // A::foo() where foo is a non-static method of A.
                                    // declaringClass A is a superclass of referringClass B, so no
                                    // report is made. A call made outside any class leaves
                                    // referringClass null and is reported.
                                    if (referringClass != null && declaringClass != null
                                            && (declaringClass.equals(referringClass) || PhpClassHierarchyUtils.isSuperClass(declaringClass, referringClass, false))) {
                                        return;
                                    }
                                }
                                // The quick fix edits the document, so it is attached only during
                                // interactive highlighting. Batch results get a message without
                                // the method name and no fix.
                                if (isOnTheFly) {
                                    holder.registerProblem(methodReference, PhpBundle.message("inspection.dynamic.method.called.as.static.problem", methodName),
                                                           MAKE_CALL_DYNAMIC_FIX);
                                }
                                else {
                                    holder.registerProblem(methodReference, PhpBundle.message("inspection.dynamic.method.called.as.static.problem.batch"));
                                }
                            }
                        }
                    }
                }
            }
        };
        return visitor;
    }

    public static class MakeCallDynamicQuickFix extends PhpQuickFixBase {

        @Override
        @NotNull
        public String getFamilyName() {
            String fixName = "Make call dynamic";
            return fixName;
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            // The problem was registered on the MethodReference itself, so the descriptor's
            // element is that reference and the cast holds.
            MethodReference methodReference = (MethodReference)descriptor.getPsiElement();
            PhpExpression classReference = methodReference.getClassReference();
            PsiElement arrow = PhpPsiElementFactory.createArrow(project);
            // Example: Foo::bar() first becomes Foo->bar(), then the class reference is replaced
            // to give (new Foo)->bar(). If the class part is not a ClassReference, as in
            // $cls::bar(), or does not resolve to a class, only the token is swapped.
            PsiElement scopeResolution = PhpPsiUtil.getChildOfType(methodReference, PhpTokenTypes.SCOPE_RESOLUTION);
            if (scopeResolution != null) {
                scopeResolution.replace(arrow);
                if (classReference instanceof ClassReference) {
                    PsiElement resolve = ((ClassReference)classReference).resolve();
                    if(resolve instanceof PhpClass) {
                        // The class name is written relative to the namespace of the call, so the
                        // inserted new-expression refers to the same class from that location.
                        String name = new PhpType().add(resolve).toStringRelativized(methodReference.getNamespaceName());
                        PhpPsiElement expression = PhpPsiElementFactory.createPhpPsiFromText(project, PhpElementTypes.PARENTHESIZED_EXPRESSION, "(new "+name+")");
                        classReference.replace(expression);
                    }
                }
            } else {
                // With no "::" token to replace, the fix changes nothing and shows an error
                // instead.
                showErrorMessage(project, PhpBundle.message("quickfix.can.not.find.static.method.reference"), methodReference);
            }
        }
    }
}
