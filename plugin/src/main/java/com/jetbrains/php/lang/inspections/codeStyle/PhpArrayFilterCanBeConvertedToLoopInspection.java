/*
 * Reports calls to the global array_filter whose second argument holds a closure that passes
 * hasNoUseByReferences and contains exactly one return statement. Such calls get the shared
 * array_filter-to-loop quick fix. Both the global-name check and the use-list check are borrowed
 * from PhpArrayMapCanBeConvertedToLoopInspection.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpConvertArrayFilterToLoopQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpArrayFilterCanBeConvertedToLoopInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference arrayFilterCall) {
        if (!PhpArrayMapCanBeConvertedToLoopInspection.isGlobalFunctionCallWithName(arrayFilterCall, "array_filter")) return;
        PsiElement[] arguments = arrayFilterCall.getParameters();
        // The callback is the second argument, so calls that pass only the array are skipped.
        if (arguments.length < 2) return;
        // Looks among the children of the second argument for a Function; a callback given any
        // other way, such as a string name, yields null.
        Function closure = PhpPsiUtil.getChildByCondition(arguments[1], Function.INSTANCEOF);
        if (closure == null) return;
        // findChildrenOfType searches the whole closure, so a return inside a nested function also
        // counts toward the required total of exactly one.
        if (PhpArrayMapCanBeConvertedToLoopInspection.hasNoUseByReferences(closure) &&
            PsiTreeUtil.findChildrenOfType(closure, PhpReturn.class).size() == 1) {
          holder.registerProblem(arrayFilterCall.getFirstChild(),
                                 PhpBundle.message("inspection.arrayfilter.can.be.converted.to.loop"),
                                 PhpConvertArrayFilterToLoopQuickFix.INSTANCE);
        }
      }
    };
  }
}
