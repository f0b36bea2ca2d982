/*
 * Base class for inspections that report an overriding method which never calls the same-named
 * method of its parent. Subclasses pick which methods are checked through isMethodToCheck. For
 * each own method of a class that has a superclass, the parent method is found by name, and
 * abstract or empty ones are skipped. The method's control flow is then walked for a call with the
 * same name that resolves into the class declaring that parent method. isMethodEmpty is public so
 * the constructor inspection can use the same emptiness rule.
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
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public abstract class PhpMissingParentAbstractInspection extends PhpInspection {
  /**
   * A method whose control flow has two or fewer instructions counts as empty, so there is nothing
   * to require a call to.
   */
  public static boolean isMethodEmpty(Method m) {
    return m.getControlFlow().getInstructions().length <= 2;
  }

  /**
   * Matches a method reference by exact, case-sensitive name, resolves it to a single target, and
   * compares the target's containing class with parent. Any same-named method declared in parent
   * therefore counts, not only one specific method object.
   */
  private static boolean isParentCall(PhpCallInstruction instruction, @NotNull PhpClass parent, @NotNull final String name) {
    FunctionReference functionReference = instruction.getFunctionReference();
    if (functionReference instanceof MethodReference) {
      MethodReference mReference = (MethodReference)functionReference;
      String mReferenceName = mReference.getName();
      if (mReferenceName != null && mReferenceName.equals(name)) {
        PsiElement resolve = mReference.resolve();
        if (resolve instanceof Method) {
          PhpClass aClass = ((Method)resolve).getContainingClass();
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
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(final PhpClass clazz) {
        super.visitPhpClass(clazz);
        final PhpClass superClass = clazz.getSuperClass();

        if (superClass == null) {
          return;
        }

        for (Method method : clazz.getOwnMethods()) {
          // Methods of type PhpDocMethod are skipped along with methods the subclass chose not to
          // check.
          if (!isMethodToCheck(method) || method instanceof PhpDocMethod) {
            continue;
          }
          final String name = method.getName();
          final Method superClassMethodByName = superClass.findMethodByName(name);

          if (superClassMethodByName == null || superClassMethodByName.isAbstract() || isMethodEmpty(superClassMethodByName)) {
            continue;
          }

          final Ref<Boolean> answer = new Ref<Boolean>(false);

          PhpControlFlowUtil.processFlow(method.getControlFlow(), new PhpInstructionProcessor() {
            @Override
            public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
              // The comparison uses the class that declares the found parent method rather than
              // superClass itself. It is looked up again for each call instruction.
              final PhpClass superMethodClass = superClassMethodByName.getContainingClass();
              if (superMethodClass != null && isParentCall(instruction, superMethodClass, name)) {
                answer.set(true);
                // Stops the walk at the first parent call found.
                return false;
              }
              return true;
            }
          });

          if (!answer.get()) {
            PsiElement nameIdentifier = method.getNameIdentifier();
            if (nameIdentifier != null) {
              holder.registerProblem(nameIdentifier, PhpBundle.message("inspection.missing.parent.call.message"));
            }
          }
        }
      }
    };
  }

  /**
   * Each concrete inspection decides here which own methods are checked; it is package-private, so
   * only subclasses in this package can implement it.
   */
  abstract boolean isMethodToCheck(final Method m);
}
