/*
 * Finds writes whose value is overwritten before anything reads it, with the specifics supplied by
 * a PhpElementImmediatelyRewrittenInspectionBase owner. The owner gives the instruction and
 * element classes, unwraps an element's value, collects candidate names per control flow and
 * decides which later write rewrites a value. For each scope holder the visitor walks the control
 * flow, picks plain writes anchored on the owner's element class and skips superglobals and static
 * or by-reference variables. It then checks the write and each nested element beneath it until one
 * is reported.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

/**
 * Holds the owner, the holder and the on-the-fly flag; every report goes back through the owner.
 */
class ImmediatelyRewrittenVisitor extends PhpElementVisitor {
  final ProblemsHolder holder;
  final boolean isOnTheFly;
  final PhpElementImmediatelyRewrittenInspectionBase owner;

  ImmediatelyRewrittenVisitor(final PhpElementImmediatelyRewrittenInspectionBase owner,
                              final ProblemsHolder holder,
                              final boolean _isOnTheFly) {

    super();
    this.holder = holder;
    isOnTheFly = _isOnTheFly;
    this.owner = owner;
  }

  @Override
  public void visitPhpElement(final PhpPsiElement element) {
    // Only scope holders own a control flow, and other elements are ignored.
    if (element instanceof PhpScopeHolder) {
      final PhpControlFlow flow = ((PhpScopeHolder)element).getControlFlow();
      // Candidates are collected once per flow and shared by every doCheck call for that flow.
      final Collection<String> candidates = owner.collectElementCandidates(flow);

      PhpControlFlowUtil.processFlow(flow, new PhpInstructionProcessor() {
        @Override
        public boolean processInstruction(PhpInstruction instruction) {
          if (owner.getInstructionClass().isInstance(instruction)) {
            PsiElement expression = instruction.getAnchor();
            if (owner.getElementClass().isInstance(expression) &&
                PhpElementImmediatelyRewrittenInspectionBase.isPlainWriteAccess(expression)) {
              final Variable variable = ObjectUtils.tryCast(owner.getValue((PhpPsiElement)owner.getElementClass().cast(expression)),
                                                            Variable.class);
              // Superglobals, and variables whose local declarations sit in a static statement or
              // are by-reference, can be read outside this flow, so their writes are not reported.
              if (variable != null &&
                  (PhpLangUtil.isSuperGlobal(variable.getName()) || ContainerUtil.exists(
                    variable.resolveLocal(), named -> {
                      return PhpPsiUtil.getParentOfClass(named, PhpStaticStatement.class) != null ||
                             PhpElementImmediatelyRewrittenInspectionBase.isRefAccess(named);
                    }))) {
                return true;
              }

              // Descends through nested elements of the owner's element class while the unwrapped
              // value is still one, and stops after the first reported level.
              while (owner.getElementClass().isInstance(expression)) {
                if (doCheck((PhpPsiElement)owner.getElementClass().cast(expression), candidates)) {
                  return true;
                }
                expression = owner.getValue((PhpPsiElement)owner.getElementClass().cast(expression));
              }
            }
          }
          else {
            // Instructions of other classes get the processor's default handling.
            return super.processInstruction(instruction);
          }

          // Returning true keeps the walk going over the rest of the flow.
          return true;
        }
      });
    }
  }

  /**
   * Returns true only when a problem was registered for this expression.
   */
  final boolean doCheck(final PhpPsiElement expression, final Collection candidates) {
    final PhpAccessInstruction instruction = PhpControlFlowUtil.getAccessInstruction(expression, owner.getInstructionClass());
    PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(expression, true);

    // When state info exists but names no candidate, the expression is skipped; without info the
    // check goes on with a null info.
    if (info != null && !candidates.contains(info.getArgumentName())) {
      return false;
    }

    // A non-null value is the place where the owner finds the write rewritten, and it is reported
    // against the expression.
    PsiElement value = owner.getImmediatelyRewrittenValue(instruction, info);

    if (value != null) {
      owner.registerProblem(holder, isOnTheFly, expression, value);
      return true;
    }
    return false;
  }
}
