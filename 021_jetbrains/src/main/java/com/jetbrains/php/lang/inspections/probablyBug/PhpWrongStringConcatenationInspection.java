/*
 * Flags '+' and '+=' when both operands resolve to the string type, because in PHP these operators
 * add numbers rather than join strings. The binary and self-assignment visitors each read their
 * operator token, test the two sides through one shared type check, and register a problem. In
 * on-the-fly mode the problem carries a stateless, shared quick fix that swaps only the operator
 * token for '.' or '.='. Batch mode uses a different message and offers no fix.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpWrongStringConcatenationInspection extends PhpInspection {
  @NotNull
  @Override
  public String[] getGroupPath() {
    return GROUP_PATH_PROBABLY_BUG;
  }

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return "Wrong string concatenation";
  }

  @Override
  public boolean isEnabledByDefault() {
    return true;
  }

  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        final Project project = expression.getProject();

        final PsiElement operation = expression.getOperation();
        // An expression may have no operator element, and returning here keeps getNode below from
        // being called on null.
        if (operation == null) {
          return;
        }
        final IElementType operationType = operation.getNode().getElementType();
        // Both sides must resolve to string. For example, "a" + "b" is reported, but "a" + 1 is
        // not, because the right operand's type is not string.
        if (PhpTokenTypes.opPLUS == operationType && checkOperands(project, expression.getLeftOperand(), expression.getRightOperand())) {
          // The quick fix is attached only when inspecting on the fly; batch results get a
          // separate message key and no fix.
          if (isOnTheFly) {
            holder.registerProblem(expression, PhpBundle.message("inspection.wrong.string.concatenation.operator.problem"),
                REPLACE_PLUS_TO_CONCAT_FIX);
          } else {
            holder.registerProblem(expression, PhpBundle.message("inspection.wrong.string.concatenation.operator.problem.batch"));
          }
        }
      }

      @Override
      public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
        final Project project = expression.getProject();

        final PsiElement operation = expression.getOperation();
        if (operation == null) {
          return;
        }
        final IElementType operationType = operation.getNode().getElementType();
        // The variable acts as the left operand and the assigned value as the right one. For
        // example, $s += "x" is reported when $s also resolves to string.
        if (PhpTokenTypes.opPLUS_ASGN == operationType && checkOperands(project, expression.getVariable(), expression.getValue())) {
          if (isOnTheFly) {
            holder.registerProblem(expression, PhpBundle.message("inspection.wrong.string.concatenation.operator.problem"),
                REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX);
          } else {
            holder.registerProblem(expression, PhpBundle.message("inspection.wrong.string.concatenation.operator.problem.batch"));
          }
        }
      }
    };
  }

  private static boolean checkOperands(@NotNull Project project, @Nullable PsiElement leftOperand, @Nullable PsiElement rightOperand) {
    // If either operand is null or has no type information, the check returns false and nothing is
    // reported.
    if (leftOperand instanceof PhpTypedElement && rightOperand instanceof PhpTypedElement) {
      // Each side's completed type must equal the string type exactly; the right side is resolved
      // only when the left side matches.
      return PhpType.equals(PhpType.STRING, PhpRefactoringUtil.getCompletedType((PhpTypedElement) leftOperand, project)) &&
          PhpType.equals(PhpType.STRING, PhpRefactoringUtil.getCompletedType((PhpTypedElement) rightOperand, project));
    }

    return false;
  }

  private static class ReplacePlusToConcatQuickFix implements LocalQuickFix {
    @NotNull
    @Override
    public String getName() {
      return "Replace '+' to '.'";
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // This fix is registered only from visitPhpBinaryExpression, so the descriptor's element is
      // a BinaryExpression.
      BinaryExpression binaryExpression = (BinaryExpression) descriptor.getPsiElement();

      // Only the operator token is replaced, and both operands stay as they are in the tree.
      binaryExpression.getOperation().replace(PhpPsiElementFactory.createOpConcat(project));
    }
  }

  /**
   * The fix holds no state, so this one instance is shared by every problem that offers it.
   */
  private static final ReplacePlusToConcatQuickFix REPLACE_PLUS_TO_CONCAT_FIX = new ReplacePlusToConcatQuickFix();
  /**
   * This constant is declared after the instance, so the instance already exists when getName runs
   * during class initialization.
   */
  public static final String REPLACE_PLUS_TO_CONCAT_FIX_NAME = REPLACE_PLUS_TO_CONCAT_FIX.getName();

  private static class ReplacePlusAsgnToConcatAsgnQuickFix implements LocalQuickFix {
    @NotNull
    @Override
    public String getName() {
      return "Replace '+=' to '.='";
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // This fix is attached only by visitPhpSelfAssignmentExpression, so the cast matches the
      // element that was reported.
      SelfAssignmentExpression selfAssignmentExpression= (SelfAssignmentExpression) descriptor.getPsiElement();

      // Only '+=' is swapped for '.=', and the variable and the value are left untouched.
      selfAssignmentExpression.getOperation().replace(PhpPsiElementFactory.createOpConcatAsgn(project));
    }
  }

  /**
   * This instance is shared like the one above, and the name constant below depends on it being
   * initialized first.
   */
  private static final ReplacePlusAsgnToConcatAsgnQuickFix REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX = new ReplacePlusAsgnToConcatAsgnQuickFix();
  public static final String REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX_NAME = REPLACE_PLUS_ASGN_TO_CONCAT_ASGN_FIX.getName();
}
