/*
 * Reports PHP method calls whose name resolves to no method on the receiver's type, and offers a
 * quick fix that adds the missing method declaration. The visitor checks each call in order: the
 * name node, the receiver, the depth of the call chain, whether the receiver resolves, the
 * receiver's type, and then the method itself. Calls whose receiver is missing, unresolvable or
 * typed as mixed or object are skipped. A missing method is reported at default severity, or as a
 * weak warning when downgrading is enabled and the type declares a matching magic call handler.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpUndefinedMethodInspection extends PhpUndefinedMemberInspection {
    /**
     * One shared fix array is passed with every undefined-method problem, so every report offers
     * the same add-declaration fix.
     */
    private static final LocalQuickFix[] FIXES = new LocalQuickFix[] {
        PhpAddMethodDeclarationQuickFix.INSTANCE
    };

    /**
     * The framework replaces '#ref' with the highlighted element's text; on-the-fly runs append
     * the receiver type to the end of this string.
     */
    private static final String UNDEFINED_METHOD_REF = "Method '#ref' not found in class ";

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpMethodReference(MethodReference reference) {
                final ASTNode nameNode = reference.getNameNode();
                if (nameNode == null) return;

                final PhpExpression classReference = reference.getClassReference();
                if (classReference == null) return;

                final PsiElement psi = nameNode.getPsi();

                // Over-long chains are reported as a weak warning on the method name and are not
                // resolved any further, so a single call never gets both the depth warning and an
                // undefined-method report.
                if (MemberReferenceImpl.isTooDeep(classReference)) {
                    holder.registerProblem(psi, CALL_CHAIN_IS_TOO_DEEP_PLEASE_BREAK_INTO_FRAGMENTS, ProblemHighlightType.WEAK_WARNING);
                    return;
                }

                if (classReference instanceof PhpReference && ((PhpReference) classReference).multiResolve(false).length == 0) {
                    // Don't know what this class reference means
                    return;
                }

                final Project project = reference.getProject();

                // The type is made global before the mixed and object checks, so those checks and
                // the type shown in the message use the project-wide form.
                PhpType type = classReference.getType().global(project);
                // Receivers whose type is mixed or plain object are skipped, because no concrete
                // class fixes which methods may exist.
                if (!PhpType.isSubType(PhpType.MIXED, type) && !PhpType.isSubType(PhpType.OBJECT, type)) {
                    final PhpIndex index = PhpIndex.getInstance(project);
                    // A problem is reported only when the method name resolves to zero candidates;
                    // one or more candidates means the method was found.
                    ResolveResult[] execute = reference.multiResolve(false);
                    if (execute.length == 0) {
                        boolean magicFound = false;
                        // The magic-method lookup runs only when downgrading is enabled: static
                        // calls look for __callStatic and instance calls look for __call.
                        if (isDowngradeSeverity()) {
                            magicFound = PhpCodeInsightUtil.hasMagicMethod(type, index, reference.isStatic() ? "__callStatic" : "__call");
                        }
                        assert psi != null;

                        String templateStr;
                        // Interactive highlighting names the receiver type relative to the call's
                        // namespace, while batch runs use only the bare prefix.
                        if (isOnTheFly) {
                            templateStr = UNDEFINED_METHOD_REF + type.toStringRelativized(reference.getNamespaceName());
                        } else {
                            templateStr = UNDEFINED_METHOD_REF;
                        }

                        // Default severity applies unless downgrading is enabled and a magic
                        // handler was found, in which case the same message and fix are shown as a
                        // weak warning.
                        if (!isDowngradeSeverity() || !magicFound)
                            holder.registerProblem(psi, templateStr, FIXES);
                        else
                            holder.registerProblem(psi, templateStr, ProblemHighlightType.WEAK_WARNING, FIXES);
                    }
                }
            }
        };
    }
}
