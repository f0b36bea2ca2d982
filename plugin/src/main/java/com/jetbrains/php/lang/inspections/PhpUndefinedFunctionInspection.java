/*
 * Flags PHP function calls that resolve to nothing. It separates calls that no function_exists
 * guard reaches from calls that a guard covers on some paths but not all. The visitor and both
 * static helpers use the one shared analyzer built for the function_exists name. The helpers
 * expose the same walk to other code, as the two refs or as a Boolean that may be null.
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
  private static final LocalQuickFix[] FIXES = {PhpImportFunctionQuickFix.INSTANCE};
  private static final String PROBLEM_1 = PhpBundle.message("inspection.undefined.function.problem1");
  private static final String PROBLEM_2 = PhpBundle.message("inspection.undefined.function.problem2");
  public static final String FUNCTION_EXISTS = "function_exists";

  /**
   * One stateless-looking instance is shared by the visitor and processDfaReachability, keyed on
   * the function_exists guard name.
   */
  public static final PhpReachingDefinitionsDFAnalyzer DF_ANALYZER =
    new PhpSimpleFunctionDefinedDFAnalyzer(FUNCTION_EXISTS);


  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        String name = reference.getName();
        // Calls with an empty or blank name are not checked.
        if (StringUtil.isEmptyOrSpaces(name)) {
          return;
        }

        ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) {
          return;
        }
        ResolveResult[] results = ((PsiPolyVariantReference) reference.getReference()).multiResolve(false);
        if (results.length == 0) {
          // If the call has no control-flow instruction, both refs stay false and the call is
          // reported as undefined together with the import fix.
          PhpInstruction instruction = PhpControlFlowUtil.getCallInstruction(reference);
          Ref<Boolean> canBeDefined = Ref.create(false);
          Ref<Boolean> canBeUndefined = Ref.create(false);
          if (instruction != null) {
            PhpDFAUtil.performReachingDefinitions(instruction, canBeDefined, canBeUndefined, name, DF_ANALYZER);
          }


          // canBeDefined false gives PROBLEM_1 with the import fix. Both refs true give PROBLEM_2
          // without fixes. canBeDefined true with canBeUndefined false gives no report.
          if (!canBeDefined.get()) {
            holder.registerProblem(nameNode.getPsi(), PROBLEM_1, FIXES);
          }
          else if (canBeUndefined.get()) {
            holder.registerProblem(nameNode.getPsi(), PROBLEM_2);
          }
        }
      }
    };
  }

  /** The reaching-definition walk of the visitor, for one call: whether a function_exists guard reaches it on some path, and whether a path without one does. */
  public static void processDfaReachability(@NotNull FunctionReference reference, @NotNull Ref<Boolean> canBeDefined,
                                            @NotNull Ref<Boolean> canBeUndefined) {
    String name = reference.getName();
    PhpInstruction instruction = PhpControlFlowUtil.getCallInstruction(reference);
    // If the name or instruction is null, the refs keep the values the caller passed in.
    if (name != null && instruction != null) {
      PhpDFAUtil.performReachingDefinitions(instruction, canBeDefined, canBeUndefined, name, DF_ANALYZER);
    }
  }

  /** TRUE when a function_exists guard reaches the call on every path; null for a reference that is no call or has no flow instruction. */
  public static Boolean isDfaReachable(@NotNull com.jetbrains.php.lang.psi.elements.PhpReference reference) {
    // The instruction is looked up here only to tell "no answer" apart from false;
    // processDfaReachability looks it up again.
    if (!(reference instanceof FunctionReference call) || PhpControlFlowUtil.getCallInstruction(call) == null) return null;
    Ref<Boolean> canBeDefined = Ref.create(false);
    Ref<Boolean> canBeUndefined = Ref.create(false);
    processDfaReachability(call, canBeDefined, canBeUndefined);
    return canBeDefined.get() && !canBeUndefined.get();
  }
}
