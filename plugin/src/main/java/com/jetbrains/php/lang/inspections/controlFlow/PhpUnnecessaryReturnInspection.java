/*
 * Reports a bare return in a function whose inferred type is void when control would leave the
 * function right after it anyway, and offers a quick fix that deletes the return. The visitor
 * tries three placements: the return is the function's last statement, it sits in a branch of an
 * if chain ending in an else and that if is last, or it is in the default case of a switch that is
 * last. All three rely on isLastStatement, which compares with the function's final token.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnnecessaryReturnInspection extends PhpInspection {

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpReturn(PhpReturn returnStatement) {
        // A return with a value is never reported.
        if (returnStatement.getArgument() != null) {
          return;
        }

        Function parentFunction = PhpPsiUtil.getParentByCondition(returnStatement, Function.INSTANCEOF);
        // Only functions whose globally resolved inferred type equals void qualify.
        if (parentFunction == null || !parentFunction.getInferredType().global(parentFunction.getProject()).equals(PhpType.VOID)) {
          return;
        }

        if (isLastStatement(returnStatement, parentFunction) ||
            insideIfWithAllBranches(returnStatement, parentFunction) ||
            insideDefaultCaseInLastSwitch(returnStatement, parentFunction)) {

          // The message differs only for methods versus plain functions.
          String message = parentFunction instanceof Method
                           ? PhpBundle.message("inspection.php.unnecessary.return.method")
                           : PhpBundle.message("inspection.php.unnecessary.return.function");

          holder.registerProblem(returnStatement, message, new PhpDeleteElementQuickFix(returnStatement, PhpBundle.message("quickfix.delete.return")));
        }
      }
    };
  }

  private static boolean insideIfWithAllBranches(PsiElement statement, PsiElement parentFunction) {
    If anIf = getParentIfStatement(statement.getParent());
    // The if is found from the return's parent, so the return must sit directly in a branch body.
    return ifWithElseBranch(anIf) && isLastStatement(anIf, parentFunction);
  }

  private static boolean insideDefaultCaseInLastSwitch(PsiElement statement, PsiElement parentFunction) {
    PsiElement parent = statement.getParent();
    if (parent instanceof GroupStatement) {
      PhpCase phpCase = ObjectUtils.tryCast(parent.getParent(), PhpCase.class);
      // Only the default case qualifies, and its parent must be the last statement of the
      // function.
      if (PhpPsiUtil.isOfType(phpCase, PhpElementTypes.CASE_DEFAULT)) {
        return isLastStatement(phpCase.getParent(), parentFunction);
      }
    }
    return false;
  }

  private static If getParentIfStatement(PsiElement parent) {
    // Branch bodies are group statements and are climbed; an else or elseif leads to its owning
    // if, e.g. a return inside elseif (b) {...} resolves to the outer if.
    if (parent instanceof GroupStatement) {
      return getParentIfStatement(parent.getParent());
    }
    else if (parent instanceof Else || parent instanceof ElseIf) {
      return ObjectUtils.tryCast(parent.getParent(), If.class);
    }
    else if (parent instanceof If) {
      return (If)parent;
    }
    return null;
  }

  private static boolean ifWithElseBranch(@Nullable If anIf) {
    Else elseBranch = anIf != null ? anIf.getElseBranch() : null;
    PhpPsiElement elseStatement = elseBranch != null ? elseBranch.getStatement() : null;
    // An else whose statement is itself an if, as in else if, continues the chain, so if / else if
    // without a final else gives false.
    if (elseStatement instanceof If) {
      return ifWithElseBranch((If)elseStatement);
    }
    return elseStatement != null;
  }

  private static boolean isLastStatement(PsiElement statement, PsiElement parentFunction) {
    // A statement is last when its next non-whitespace sibling is the last child of the function's
    // last child, for a braced body its closing brace.
    return PhpPsiUtil.getNextSiblingIgnoreWhitespace(statement, true) == parentFunction.getLastChild().getLastChild();
  }
}
