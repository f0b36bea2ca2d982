/*
 * Reports a constructor that never calls its superclass's constructor when that superclass
 * constructor is concrete and has statements. Only classes that declare their own constructor and
 * have a superclass are examined. The constructor's control flow is walked until the first call
 * instruction whose method reference resolves, through any of its candidates, to the superclass
 * constructor. If none matches, a problem is registered on the constructor's name.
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

public class PhpMissingParentConstructorInspection extends PhpInspection {
  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {

      @Override
      public void visitPhpClass(PhpClass clazz) {
        super.visitPhpClass(clazz);

        // The class's own constructor is required, while the superclass constructor below may be
        // inherited from further up.
        Method constructor = clazz.getOwnConstructor();
        final PhpClass superClass = clazz.getSuperClass();
        final Ref<Boolean> answer = new Ref<>(false);

        if(constructor != null && superClass != null) {
          Method superClassConstructor = superClass.getConstructor();
          // The emptiness test is shared with the method inspection, so a constructor with no
          // statements never triggers a report.
          if (superClassConstructor != null && !superClassConstructor.isAbstract() && !PhpMissingParentAbstractInspection.isMethodEmpty(superClassConstructor)) {

            PhpControlFlowUtil.processFlow(constructor.getControlFlow(), new PhpInstructionProcessor() {
              @Override
              public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
                if(isParentConstructorCall(instruction, superClass)) {
                  answer.set(true);
                  // Returning false ends the flow walk at the first parent constructor call.
                  return false;
                }
                return true;
              }
            });

            if(!answer.get() ) {
              final PsiElement nameIdentifier = constructor.getNameIdentifier();
              if(nameIdentifier != null) {
                holder.registerProblem(nameIdentifier, PhpBundle.message("inspection.missing.parent.constructor.call.message"));
              }
            }
          }
        }
      }
    };
    return visitor;
  }

  private static boolean isParentConstructorCall(PhpCallInstruction instruction, @NotNull  PhpClass parent) {
    final FunctionReference functionReference = instruction.getFunctionReference();

    if(functionReference instanceof MethodReference) {
      final MethodReference mReference = (MethodReference)functionReference;
      // multiResolve(false) returns every candidate target, and a single matching candidate is
      // enough for the call to count.
      final ResolveResult[] results = mReference.multiResolve(false);

      for (ResolveResult result : results) {
        PsiElement resolve = result.getElement();
        if(resolve instanceof Method) {
          Method parentConstructor = parent.getConstructor();
          // The candidate must be a constructor and the very same element as parent's constructor;
          // for example, if the parent declares its own constructor, a call resolving to a
          // grandparent constructor does not count.
          if(parentConstructor != null &&  PhpRefactoringUtil.isConstructor((Method)resolve) && parentConstructor.equals(resolve)) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
