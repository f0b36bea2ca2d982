/*
 * Reports method calls that cannot be resolved on their receiver's type and offers a quick fix
 * that adds the method declaration. A PHP visitor checks each method reference against a series of
 * filters before it calls multiResolve. It skips references with no name or no receiver, and
 * receivers that are too deeply chained, do not resolve, or have a mixed or object type. It also
 * skips calls guarded by a method_exists check, which a reaching-definition data-flow pass finds.
 * The nested analyzer turns method_exists conditions into defined or undefined facts for that
 * pass.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpDFAUtil;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUndefinedMethodInspection extends PhpUndefinedMemberInspection {

    /**
     * Shared quick-fix array, used only when isQuickFixApplicable allows fixes.
     */
    private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{PhpAddMethodDeclarationQuickFix.INSTANCE};

    /**
     * Message prefix, where #ref becomes the method name; the receiver type is appended only in
     * on-the-fly mode, so batch runs end the message at "in class ".
     */
    private static final String UNDEFINED_METHOD_REF = "Method '#ref' not found in class ";

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpMethodReference(final MethodReference reference) {
                // A reference without a name node has nothing to highlight, so it is not reported.
                ASTNode node = reference.getNameNode();
                if (node == null) {
                    return;
                }

                // Calls with no receiver expression are not analysed here.
                PhpExpression classReferenceExpression = reference.getClassReference();
                if (classReferenceExpression == null) {
                    return;
                }

                final PsiElement methodNameElement = node.getPsi();
                // Chain depth of the receiver; at exactly 200 a weak warning replaces the normal
                // check, and the check stops there.
                int callsDepth = MemberReferenceImpl.getDepth(classReferenceExpression);
                if (callsDepth == 200) {
                    holder.registerProblem(methodNameElement, "Call chain is too long to analyse, please break into fragments of up to 200 calls",
                            ProblemHighlightType.WEAK_WARNING);
                    return;
                }

                // If the receiver is itself a reference that resolves to nothing, the method call
                // is not reported.
                if (classReferenceExpression instanceof PhpReference) {
                    ResolveResult[] resolveResults = ((PhpReference) classReferenceExpression).multiResolve(false);
                    if (resolveResults.length == 0) {
                        return;
                    }
                }

                Project project = reference.getProject();
                // The receiver type is made global before the subtype tests, so mixed or plain
                // object receivers end the check; any method may exist on them.
                PhpType type = classReferenceExpression.getType().global(project);
                if (PhpType.isSubType(PhpType.MIXED, type) || PhpType.isSubType(PhpType.OBJECT, type)) {
                    return;
                }

                CharSequence methodName = reference.getNameCS();
                // The receiver is matched by its source text, so the method_exists guard must name
                // the receiver with the same text as the call does.
                if (methodName != null && isSuppressed(reference, classReferenceExpression.getText(), methodName)) {
                    return;
                }

                PhpIndex phpIndex = PhpIndex.getInstance(project);
                ResolveResult[] results = reference.multiResolve(false);
                if (results.length == 0) {
                    boolean hasMagicMethod = false;
                    // The magic-method lookup runs only when severity downgrading is on: it looks
                    // for __callStatic on static calls and __call otherwise.
                    if (isDowngradeSeverity()) {
                        hasMagicMethod = PhpCodeInsightUtil.hasMagicMethod(type, phpIndex, reference.isStatic() ? "__callStatic" : "__call");
                    }

                    assert methodNameElement != null;
                    String message = UNDEFINED_METHOD_REF;
                    // Fixes are offered only on the fly and only when the containing file is
                    // writable.
                    LocalQuickFix[] fixes = isQuickFixApplicable(methodNameElement, isOnTheFly) ? FIXES : LocalQuickFix.EMPTY_ARRAY;
                    if (isOnTheFly) {
                        String relativizedType = type.toStringRelativized(reference.getNamespaceName());
                        message += relativizedType;
                    }
                    // A class with the magic method can still accept the call, so the problem is
                    // reported as a weak warning instead of the default severity.
                    if (isDowngradeSeverity() && hasMagicMethod) {
                        holder.registerProblem(methodNameElement, message, ProblemHighlightType.WEAK_WARNING, fixes);
                    }
                    else {
                        holder.registerProblem(methodNameElement, message, fixes);
                    }
                }
            }

            // Returns true only when the data-flow pass finds the call reachable under a true
            // method_exists check and under no false one. Example: in if (method_exists($o,
            // 'run')) { $o->run(); } the call is defined and not undefined. Without a call
            // instruction in the control flow, the call is never suppressed.
            private boolean isSuppressed(@NotNull MethodReference methodReference, @NotNull String classReference,
                                         @NotNull CharSequence methodName) {
                PhpInstruction instruction = PhpControlFlowUtil.getCallInstruction(methodReference);

                if (instruction != null) {
                    // Ref holders let performReachingDefinition set both outcomes from inside the
                    // analysis.
                    Ref<Boolean> canBeDefined = Ref.create(false);
                    Ref<Boolean> canBeUndefined = Ref.create(false);

                    PhpMethodExistsReachingDFAnalyzer dfAnalyzer = new PhpMethodExistsReachingDFAnalyzer(classReference, methodName);

                    PhpDFAUtil.performReachingDefinition(instruction, canBeDefined, canBeUndefined, dfAnalyzer);

                    return (canBeDefined.get() && !canBeUndefined.get());
                }

                return false;
            }
        };

        return visitor;
    }

    /**
     * Quick fixes need an interactive session and a writable file, since they edit the containing
     * file.
     */
    private static boolean isQuickFixApplicable(@NotNull PsiElement element, boolean isOnTheFly) {
        return isOnTheFly && element.getContainingFile().isWritable();
    }

    /**
     * Reaching-definition analyzer bound to one receiver text and one method name; each instance
     * is created for a single isSuppressed query.
     */
    private static class PhpMethodExistsReachingDFAnalyzer extends PhpReachingDefinitionDFAnalyzer {

        private final static String METHOD_EXISTS = "method_exists";

        private String myClassReference;
        private CharSequence myMethodName;

        private PhpMethodExistsReachingDFAnalyzer(@NotNull String classReference, @NotNull CharSequence methodName) {
            myClassReference = classReference;
            myMethodName = methodName;
        }

        @NotNull
        @Override
        protected Result performDFA(@Nullable PsiElement condition, boolean result) {
            // Only plain function calls count; a method call named method_exists is passed to the
            // base analyzer.
            if (condition instanceof FunctionReference && !(condition instanceof MethodReference)) {
                FunctionReference conditionFunReference = (FunctionReference) condition;
                if (PhpLangUtil.equalsFunctionNames(METHOD_EXISTS, conditionFunReference.getName())) {
                    PsiElement[] parameters = conditionFunReference.getParameters();
                    // At least two arguments are needed, for the object and the method name;
                    // shorter calls fall through to the base analyzer.
                    if (parameters.length > 1) {
                        PsiElement firstParameter = parameters[0];
                        String classReference = firstParameter.getText();

                        // The first argument's source text is compared with the receiver text
                        // under variable-name rules.
                        if (PhpLangUtil.equalsVariableNames(myClassReference, classReference)) {
                            PsiElement secondParameter = parameters[1];
                            // The second argument is converted to a string and then compared under
                            // method-name rules.
                            String methodName = PhpCodeInsightUtil.toString(secondParameter, false);
                            if (PhpLangUtil.equalsMethodNames(methodName, myMethodName)) {
                                Result dfaResult = new Result();
                                // The true branch of the condition marks the method as defined,
                                // and the false branch marks it as undefined.
                                if (result) {
                                    dfaResult.setDefined(true);
                                }
                                else {
                                    dfaResult.setUndefined(true);
                                }

                                return dfaResult;
                            }
                        }
                    }
                }
            }

            return super.performDFA(condition, result);
        }
    }
}
