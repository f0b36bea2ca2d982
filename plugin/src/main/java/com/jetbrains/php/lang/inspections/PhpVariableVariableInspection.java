/*
 * Reports every PHP variable that VariableImpl.isVariableVariable identifies, using a fixed bundle
 * message and registering the problem on the whole variable element.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpVariableVariableInspection extends PhpInspection {
  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpVariable(Variable variable) {
        // The whole decision is delegated to VariableImpl, and the message is looked up again for
        // each hit.
        if(VariableImpl.isVariableVariable(variable)) {
          holder.registerProblem(variable, PhpBundle.message("inspection.variable.variable"));
        }
      }
    };
    return visitor;
  }
}
