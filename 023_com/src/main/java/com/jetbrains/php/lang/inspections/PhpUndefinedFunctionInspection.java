/*
 * Reports PHP function calls whose name resolves to no declaration. For each call the visitor
 * resolves the reference. When nothing is found, it runs a reaching-definitions pass from the
 * call's control-flow instruction to learn whether a function_exists check on the same name
 * reaches the call. It then reports the import quick fix when no check reaches it, and a plain
 * problem when the check covers only some paths. A call guarded on every path is not reported.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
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
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpDFAUtil;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionsDFAnalyzer;
import com.jetbrains.php.lang.inspections.quickfix.PhpImportFunctionQuickFix;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpUndefinedFunctionInspection extends PhpInspection {
  /**
   * Offered only with the first problem, where no function_exists guard reaches the call at all.
   */
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{PhpImportFunctionQuickFix.INSTANCE};

  private static final String PROBLEM_1 = PhpBundle.message("inspection.undefined.function.problem1");
  private static final String PROBLEM_2 = PhpBundle.message("inspection.undefined.function.problem2");

  public static final String FUNCTION_EXISTS = "function_exists";
  /**
   * This single analyzer, tied to function_exists, is handed to every reaching-definitions run
   * below together with the called name.
   */
  public static final PhpReachingDefinitionsDFAnalyzer DF_ANALYZER = new PhpSimpleFunctionDefinedDFAnalyzer(FUNCTION_EXISTS);

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        String name = reference.getName();
        // A call with an empty or blank name has nothing to resolve or report.
        if (StringUtil.isEmptyOrSpaces(name)) return;

        final ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) return;

        // The cast requires the call's reference to be poly-variant; any other reference type
        // would throw ClassCastException here.
        PsiPolyVariantReference psiPolyVariantReference = (PsiPolyVariantReference)reference.getReference();
        ResolveResult[] results = psiPolyVariantReference.multiResolve(false);
        // Any resolve result, even several candidates, counts as defined, so only calls with zero
        // targets are analysed.
        if (results.length == 0) {

          PhpInstruction instruction = PhpControlFlowUtil.getCallInstruction(reference);
          Ref<Boolean> canBeDefined = Ref.create(Boolean.FALSE);
          Ref<Boolean> canBeUndefined = Ref.create(Boolean.FALSE);

          // Without a control-flow instruction both flags stay false, so the call falls into the
          // first, unguarded case.
          if (instruction != null) {
            PhpDFAUtil.performReachingDefinitions(instruction, canBeDefined, canBeUndefined, name, DF_ANALYZER);
          }

          if (!canBeDefined.get()) {
            // no function_exists check for this name reaches the call
            holder.registerProblem(nameNode.getPsi(), PROBLEM_1, FIXES);
          } else if (canBeUndefined.get()) {
            // a function_exists check reaches the call only on some paths
            holder.registerProblem(nameNode.getPsi(), PROBLEM_2);
          }
        }
      }
    };
  }
}
