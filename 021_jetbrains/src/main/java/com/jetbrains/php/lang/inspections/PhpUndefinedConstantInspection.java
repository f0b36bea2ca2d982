/*
 * Reports PHP constant references that resolve to no declaration, and uses a reaching-definitions
 * data-flow pass to tell two cases apart. The visitor first drops blank names, references without
 * a name node and built-in constants. When resolving still yields nothing, it finds the
 * reference's constant-access instruction and runs the shared static DF_ANALYZER over it. That run
 * fills two Boolean flags: whether some path can define the constant and whether some path leaves
 * it undefined. The first message goes to constants no path defines, and the second to constants
 * that some paths leave undefined.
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
import com.jetbrains.php.codeInsight.dataFlow.PhpDFAUtil;
import com.jetbrains.php.codeInsight.dataFlow.PhpDefinedDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpUndefinedConstantInspection extends PhpInspection {

  private static final String DISPLAY_NAME = PhpBundle.message("inspection.undefined.constant.display.name");
  private static final String PROBLEM_1 = PhpBundle.message("inspection.undefined.constant.problem1");
  private static final String PROBLEM_2 = PhpBundle.message("inspection.undefined.constant.problem2");

  public static final String DEFINED = "defined";

  @Override
  @NotNull
  public String[] getGroupPath() {
      final String[] groupPath = GROUP_PATH_UNDEFINED;
      if (groupPath == null) {
          throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/inspections/PhpUndefinedConstantInspection.getGroupPath must not return null");
      }
      return groupPath;
  }

  @Override
  @Nls
  @NotNull
  public String getDisplayName() {
      final String displayName = DISPLAY_NAME;
      if (displayName == null) {
          throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/inspections/PhpUndefinedConstantInspection.getDisplayName must not return null");
      }
      return displayName;
  }

  /**
   * One analyzer instance, built from the function name held in DEFINED, is shared by every
   * reaching-definitions run started from this visitor.
   */
  public static final PhpDefinedDFAnalyzer DF_ANALYZER = new PhpSimpleFunctionDefinedDFAnalyzer(DEFINED);

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
      if (holder == null) {
          throw new IllegalArgumentException(
                  "Argument 0 for @NotNull parameter of com/jetbrains/php/lang/inspections/PhpUndefinedConstantInspection.buildVisitor must not be null");
      }
      final PhpElementVisitor visitor = new PhpElementVisitor() {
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
        // Built-in constants are filtered out before resolving, so they are never reported
        // whatever the resolver returns.
        if (PhpLangUtil.isBuiltInConstant(name)){
            return;
        }

        // The cast assumes the reference is poly-variant. multiResolve(false) asks for complete
        // results only. Any non-empty result, even an ambiguous one with several targets, means
        // nothing is reported.
        ResolveResult[] results = ((PsiPolyVariantReference)reference.getReference()).multiResolve(false);
        if (results.length == 0) {
            final PhpInstruction instruction = PhpControlFlowUtil.getAccessConstantInstruction(reference);
          // Both flags start false. If no access instruction is found, the analysis is skipped,
          // canBeDefined stays false and the reference gets the first message.
          final Ref<Boolean> canBeDefined = Ref.create(false);
          final Ref<Boolean> canBeUndefined = Ref.create(false);
          if (instruction != null){
            PhpDFAUtil.performReachingDefinitions(instruction, canBeDefined, canBeUndefined,
                                                  name, DF_ANALYZER);
          }

          // Trace: a guard on every path gives defined=true and undefined=false, so nothing is
          // reported. A guard on one branch only gives true and true, so the second message. No
          // guard gives false, so the first message.
          if (!canBeDefined.get()){
            holder.registerProblem(nameNode.getPsi(), PROBLEM_1,
                                                 new LocalQuickFix[0]);
          }
          else if (canBeUndefined.get()){
            holder.registerProblem(nameNode.getPsi(), PROBLEM_2,
                                                 new LocalQuickFix[0]);
          }
        }
      }
    };

      if (visitor == null) {
          throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/inspections/PhpUndefinedConstantInspection.buildVisitor must not return null");
      }
      return visitor;
  }
}
