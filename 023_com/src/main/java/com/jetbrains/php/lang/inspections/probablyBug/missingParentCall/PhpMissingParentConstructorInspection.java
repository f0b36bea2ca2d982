/*
 * Reports a class constructor that never calls its parent's constructor, but only when the parent
 * class has a constructor that is neither abstract nor empty. For each visited class that has both
 * its own constructor and a superclass, the constructor's control flow is walked call by call
 * until one resolves to the parent's constructor. If no such call is found, the constructor's name
 * is flagged. The emptiness test comes from PhpMissingParentAbstractInspection, so both
 * inspections skip the same trivial parent methods.
 */
package com.jetbrains.php.lang.inspections.probablyBug.missingParentCall;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import org.jetbrains.annotations.NotNull;

public class PhpMissingParentConstructorInspection extends PhpInspection{

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        // Keeps the base visitor's handling of the class before this check runs.
        super.visitPhpClass(clazz);
        final Method constructor = clazz.getOwnConstructor();
        final PhpClass superClass = clazz.getSuperClass();
        // A Ref is used so the anonymous processor below can record a result; false means no
        // parent constructor call has been found yet.
        final Ref<Boolean> answer = new Ref<Boolean>(false);
        if (constructor == null || superClass == null) {
          return;
        }

        final Method superClassConstructor = superClass.getConstructor();
        // Abstract or empty parent constructors do nothing worth calling, so a missing call to
        // them is not reported.
        if (superClassConstructor != null && !superClassConstructor.isAbstract() && !PhpMissingParentAbstractInspection.isMethodEmpty(superClassConstructor)) {
          PhpControlFlowUtil.processFlow(constructor.getControlFlow(), new PhpInstructionProcessor() {
            @Override
            public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
              // Returning false ends the control-flow walk at the first matching call; returning
              // true goes on to the next call instruction.
              if (isParentConstructorCall(instruction, superClass)) {
                answer.set(true);
                return false;
              }
              return true;
            }
          });
          if (!answer.get()) {
            PsiElement identifier = constructor.getNameIdentifier();
            // A problem is reported only when the constructor's name lies in the file under
            // inspection.
            if (identifier != null && identifier.getContainingFile() == holder.getFile()) {
              holder.registerProblem(identifier, PhpBundle.message("inspection.missing.parent.constructor.call.message"));
            }
          }
        }
      }
    };
  }

  /**
   * Returns true when the instruction is a method reference and any of its resolve candidates is a
   * constructor equal to the parent's constructor. Plain function calls and unresolved references
   * return false.
   */
  private static boolean isParentConstructorCall(PhpCallInstruction instruction, @NotNull final PhpClass parent) {
    final FunctionReference functionReference = instruction.getFunctionReference();
    if (functionReference instanceof MethodReference) {
      final MethodReference mReference = (MethodReference)functionReference;
      // multiResolve can yield several candidates, and a single match is enough.
      for (ResolveResult resolveResult : mReference.multiResolve(false)) {
        final PsiElement resolve = resolveResult.getElement();
        if (resolve instanceof Method) {
          final Method parentConstructor = parent.getConstructor();
          if (parentConstructor != null && PhpRefactoringUtil.isConstructor((Method)resolve) && parentConstructor.equals(resolve)) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
