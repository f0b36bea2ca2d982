/*
 * Flags PHP function calls that resolve to no declaration. A call first goes through checks on its
 * name, the predefined list and resolving. Only a call that still resolves to nothing reaches the
 * data-flow step. That step starts from the call's control-flow instruction and fills two flags:
 * whether the name can be defined and whether it can be undefined. The flags pick one of two
 * problem messages on the name token, or none.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.PhpDFAUtil;
import com.jetbrains.php.codeInsight.dataFlow.PhpDefinedDFAnalyzer;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpUndefinedFunctionInspection extends PhpInspection {
    private static final String DISPLAY_NAME = PhpBundle.message("inspection.undefined.function.display.name");
    private static final String PROBLEM_1 = PhpBundle.message("inspection.undefined.function.problem1");
    private static final String PROBLEM_2 = PhpBundle.message("inspection.undefined.function.problem2");

    public static final String FUNCTION_EXISTS = "function_exists";
    /**
     * One analyzer instance, built around the function_exists name, is shared by every visitor and
     * handed to each reaching-definitions pass.
     */
    public static final PhpDefinedDFAnalyzer DF_ANALYZER = new PhpSimpleFunctionDefinedDFAnalyzer(FUNCTION_EXISTS);

    @NotNull
    public String[] getGroupPath() {
        return GROUP_PATH_UNDEFINED;
    }

    @Nls
    @NotNull
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpFunctionCall(FunctionReference reference) {
                String name = reference.getName();
                // Calls with a null, empty or blank name are skipped, so every later step works
                // with a real name.
                if (StringUtil.isEmptyOrSpaces(name)) {
                    return;
                }

                ASTNode nameNode = reference.getNameNode();
                // The problem is registered on the name node, so without it there is nowhere to
                // report.
                if (nameNode == null) {
                    return;
                }

                // skip functions known to completion as predefined
                if (Arrays.binarySearch(PhpCompletionContributor.predefinedFunctions, reference.getName()) >= 0) {
                    return;
                }

                // todo: null-safe
                ResolveResult[] results = ((PsiPolyVariantReference) reference.getReference()).multiResolve(false);
                // Any resolve target, one or several, means a declaration exists, so nothing is
                // reported.
                if (results.length != 0) {
                    return;
                }

                PhpInstruction instruction = PhpControlFlowUtil.getCallInstruction(reference);

                // Both flags start false and only the pass below can set them. When the call has
                // no control-flow instruction they stay false, and the call gets the first
                // message.
                Ref<Boolean> canBeDefined = Ref.create(false);
                Ref<Boolean> canBeUndefined = Ref.create(false);

                if (instruction != null) {
                    PhpDFAUtil.performReachingDefinitions(instruction, canBeDefined, canBeUndefined, name, DF_ANALYZER);
                }

                // canBeDefined false gives the first message. canBeDefined and canBeUndefined both
                // true give the second. canBeDefined true alone reports nothing.
                if (!canBeDefined.get()) {
                    holder.registerProblem(nameNode.getPsi(), PROBLEM_1);
                } else if (canBeUndefined.get()) {
                    holder.registerProblem(nameNode.getPsi(), PROBLEM_2);
                }
            }
        };
    }
}
