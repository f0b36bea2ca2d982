/*
 * Reports class methods that override a concrete, non-empty superclass method without ever calling
 * it. For each class that has a superclass, the visitor goes through the class's own methods and
 * asks the subclass hook isMethodToCheck which ones to examine. It then looks up the same-named
 * method on the superclass and walks the overriding method's control flow for a call instruction
 * that resolves to a method of that name declared in the class owning the inherited method. When
 * no such call is found, a problem is registered on the method's name. The constructor inspection
 * reuses isMethodEmpty.
 */
package com.jetbrains.php.lang.inspections.probablyBug.missingParentCall;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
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

import org.jetbrains.annotations.NotNull;

public abstract class PhpMissingParentAbstractInspection extends PhpInspection {
  // A method without statements has only the entry and exit instructions in its control flow
  public static boolean isMethodEmpty(Method m) {
    return m.getControlFlow().getInstructions().length <= 2;
  }

  /**
   * True only when the call is a method reference with exactly this name, compared by string
   * equality, and its single resolve target is a method whose containing class equals parent;
   * function calls, other names, unresolved references and methods of other classes all give
   * false.
   */
  private static boolean isParentCall(PhpCallInstruction instruction, @NotNull PhpClass parent, @NotNull String name) {
     final FunctionReference functionReference = instruction.getFunctionReference();

     if (functionReference instanceof MethodReference) {
       final MethodReference mReference = (MethodReference)functionReference;
       final String mReferenceName = mReference.getName();
       if (mReferenceName != null && mReferenceName.equals(name)) {
         final  PsiElement resolve = mReference.resolve();
         if (resolve instanceof Method) {
           final PhpClass aClass = ((Method)resolve).getContainingClass();
           if (aClass != null) {
             return aClass.equals(parent);
           }
         }
       }
     }
     return false;
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        super.visitPhpClass(clazz);

        final PhpClass superClass = clazz.getSuperClass();
        if (superClass != null) {
          for (Method method : clazz.getOwnMethods()) {
            if(isMethodToCheck(method)) {
              final String name = method.getName();

              // The found method may be inherited from further up the hierarchy, so the class
              // compared against later is the one that declares it, not necessarily superClass.
              final Method  superClassMethodByName = superClass.findMethodByName(name);
              // Abstract or statement-less parent methods are skipped, so overriding them is never
              // reported.
              if(superClassMethodByName != null &&
                 !superClassMethodByName.isAbstract() &&
                 !isMethodEmpty(superClassMethodByName)) {
                // A Ref is used because the anonymous processor below cannot assign to a local
                // variable of this method.
                final Ref<Boolean> answer = new Ref<>(false);
                PhpControlFlowUtil.processFlow(method.getControlFlow(), new PhpInstructionProcessor() {
                  @Override
                  public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
                    // If the declaring class is null, no instruction can match, so the method ends
                    // up reported.
                    PhpClass superMethodClass =  superClassMethodByName.getContainingClass();
                    if(superMethodClass != null && isParentCall(instruction, superMethodClass, name)) {
                      answer.set(true);
                      // Returning false stops the flow walk at the first matching call; true keeps
                      // it going.
                      return false;
                    }
                    return true;
                  }
                });

                if (!answer.get()) {
                  final PsiElement nameIdentifier = method.getNameIdentifier();
                  // Methods without a name identifier have nowhere to anchor the problem and are
                  // skipped silently.
                  if(nameIdentifier != null) {
                    holder.registerProblem(nameIdentifier, PhpBundle.message("inspection.missing.parent.call.message"));
                  }
                }
              }
            }
          }
        }
      }
    };
    return visitor;
  }

  /**
   * Subclass hook that selects which own methods of a class are examined; returning false for a
   * method exempts it entirely.
   */
  abstract boolean isMethodToCheck(Method method);
}
