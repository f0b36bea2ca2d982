/*
 * Reports PHP constant references that resolve to no declaration, using a reaching-definitions
 * data-flow pass to separate two cases. Constants that no path defines get the first message
 * together with an import-constant quick fix. Constants defined on some paths only get the second
 * message with no fix. The visitor filters blank names, references without a name node and
 * built-in constants before resolving. processDfaReachability and isDfaReachable run the same flow
 * walk with the same shared static DF_ANALYZER for callers outside the visitor.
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
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessConstantInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpDFAUtil;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionsDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpImportConstantQuickFix;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpUndefinedConstantInspection extends PhpInspection {

  /**
   * A single shared import fix is attached only to the first problem, where no path defines the
   * constant.
   */
  private static final LocalQuickFix[] FIXES = {PhpImportConstantQuickFix.INSTANCE};
  private static final String PROBLEM_1 = PhpBundle.message("inspection.undefined.constant.problem1");
  private static final String PROBLEM_2 = PhpBundle.message("inspection.undefined.constant.problem2");
  public static final String DEFINED = "defined";
  /**
   * One analyzer, built from the function name held in DEFINED, is shared by the visitor and both
   * static helpers.
   */
  public static final PhpReachingDefinitionsDFAnalyzer DF_ANALYZER = new PhpSimpleFunctionDefinedDFAnalyzer(DEFINED);

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    PsiElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
        String name = reference.getName();
        if (StringUtil.isEmptyOrSpaces(name)) {
          return;
        }

        ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) {
          return;
        }

        if (PhpLangUtil.isBuiltInConstant(name)) {
          return;
        }

        // The cast assumes a poly-variant reference. Any resolved target, even an ambiguous one,
        // suppresses reporting.
        ResolveResult[] results = ((PsiPolyVariantReference) reference.getReference()).multiResolve(false);
        if (results.length == 0) {
          // With no access instruction, the analysis is skipped, canBeDefined stays false and the
          // first problem is reported.
          PhpInstruction instruction = PhpControlFlowUtil.getAccessInstruction(reference, PhpAccessConstantInstruction.class);
          Ref<Boolean> canBeDefined = Ref.create(false);
          Ref<Boolean> canBeUndefined = Ref.create(false);
          if (instruction != null) {
            PhpDFAUtil.performReachingDefinitions(instruction, canBeDefined, canBeUndefined, name, DF_ANALYZER);
          }
          // Trace: a guard on all paths gives true and false, so no report. A guard on one branch
          // gives true and true, so PROBLEM_2. No guard gives false, so PROBLEM_1.
          if (!canBeDefined.get()) {
            holder.registerProblem(nameNode.getPsi(), PROBLEM_1, FIXES);
          }
          else if (canBeUndefined.get()) {
            holder.registerProblem(nameNode.getPsi(), PROBLEM_2, LocalQuickFix.EMPTY_ARRAY);
          }
        }
      }
    };

    return visitor;
  }

  /** The reaching-definition walk of the visitor, for one reference: whether a defined() guard reaches it on some path, and whether a path without one does. */
  public static void processDfaReachability(@NotNull ConstantReference reference, @NotNull Ref<Boolean> canBeDefined,
                                            @NotNull Ref<Boolean> canBeUndefined) {
    String name = reference.getName();
    PhpInstruction instruction = PhpControlFlowUtil.getAccessInstruction(reference, PhpAccessConstantInstruction.class);
    // Unlike the visitor, this helper only rejects a null name, so a blank name still runs the
    // walk. With no instruction, the caller's flags are left untouched.
    if (name != null && instruction != null) {
      PhpDFAUtil.performReachingDefinitions(instruction, canBeDefined, canBeUndefined, name, DF_ANALYZER);
    }
  }

  /** TRUE when a defined() guard reaches the reference on every path; null when it has no flow instruction. */
  public static Boolean isDfaReachable(@NotNull ConstantReference reference) {
    // The instruction is checked first so that null can mean "no flow instruction" apart from a
    // false result. processDfaReachability then looks the instruction up again.
    if (PhpControlFlowUtil.getAccessInstruction(reference, PhpAccessConstantInstruction.class) == null) return null;
    Ref<Boolean> canBeDefined = Ref.create(false);
    Ref<Boolean> canBeUndefined = Ref.create(false);
    processDfaReachability(reference, canBeDefined, canBeUndefined);
    // Example: guarded everywhere gives true && !false, which is TRUE. Guarded on one branch gives
    // true && !true, which is FALSE. Never guarded gives FALSE.
    return canBeDefined.get() && !canBeUndefined.get();
  }
}
