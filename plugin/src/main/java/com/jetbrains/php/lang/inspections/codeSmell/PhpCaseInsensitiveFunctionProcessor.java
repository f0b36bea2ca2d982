/*
 * Reports a function or method reference whose name has the wrong case, and supplies the quick fix
 * that rewrites it to the declared name. process chooses the element the warning is attached to,
 * and applyFix must find the FunctionReference again from that same element.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.quickfix.PhpCaseSensitiveQuickFix;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpCaseInsensitiveFunctionProcessor implements PhpCaseInsensitiveProcessor {
  /**
   * Receives every problem from process and is set once in the constructor.
   */
  ProblemsHolder myHolder;

  public PhpCaseInsensitiveFunctionProcessor(ProblemsHolder holder) {
    myHolder = holder;
  }

  @Override
  public void process(PhpReference reference, String resolvedElementName) {
      ASTNode node = reference.getNameNode();
      PsiElement nodeToRegister;
      // Highlighting the name node narrows the warning to the called name. A reference without a
      // name node is highlighted whole.
      if (node != null) {
        nodeToRegister = node.getPsi();
      } else {
        nodeToRegister = reference;
      }
      myHolder.registerProblem(nodeToRegister, PhpBundle.message("inspection.codeSmell.function.call.is.not.casesensitive"), new PhpFunctionCaseInsensitiveQuickFix(resolvedElementName));
  }

  static class PhpFunctionCaseInsensitiveQuickFix extends PhpCaseSensitiveQuickFix {
    public PhpFunctionCaseInsensitiveQuickFix(String resolvedName) {
      super(resolvedName);
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The start element is either the name node or the reference itself, matching the two cases
      // in process. Any other element is left unchanged.
      PsiElement element = descriptor.getStartElement();
      FunctionReference functionRef;
      if (element instanceof FunctionReference) {
        functionRef = (FunctionReference) element;
      } else if (element.getParent() instanceof FunctionReference) {
        functionRef = (FunctionReference) element.getParent();
      } else {
        return;
      }
      // The resolved name was given to the superclass in the constructor, so only the project and
      // the reference are passed here.
      doSimpleComittedReplace(project, functionRef);
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      // The kind of reference being fixed is supplied as the bundle message argument.
      return PhpBundle.message("quickfix.case.sensitive.name", "function/method reference");
    }
  }
}
