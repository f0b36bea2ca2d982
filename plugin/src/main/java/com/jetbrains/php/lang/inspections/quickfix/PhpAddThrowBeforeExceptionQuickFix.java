package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Statement;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * For a throwable that is created and dropped as a statement of its own ({@code new E();}), puts
 * {@code throw} before it ({@code throw new E();}).
 */
public final class PhpAddThrowBeforeExceptionQuickFix implements LocalQuickFix {
  public static final PhpAddThrowBeforeExceptionQuickFix INSTANCE = new PhpAddThrowBeforeExceptionQuickFix();

  private PhpAddThrowBeforeExceptionQuickFix() {
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.add.throw.before.exception.family.name");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement expression = descriptor.getPsiElement();
    // The fix is offered only when the expression is the whole statement, so its parent is it.
    PsiElement statement = expression != null ? expression.getParent() : null;
    if (!(statement instanceof Statement)) return;
    Statement thrown = PhpPsiElementFactory.createFromText(project, Statement.class, "throw " + expression.getText() + ";");
    if (thrown != null) {
      statement.replace(thrown);
    }
  }
}
