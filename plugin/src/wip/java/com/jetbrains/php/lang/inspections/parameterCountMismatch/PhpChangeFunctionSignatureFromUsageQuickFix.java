package com.jetbrains.php.lang.inspections.parameterCountMismatch;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureHandler;

import org.jetbrains.annotations.NotNull;

/**
 * At a call whose arguments don't fit the called function, opens the change signature refactoring on the function
 * the call resolves to, so its parameters can be made to fit the usage.
 */
public final class PhpChangeFunctionSignatureFromUsageQuickFix implements LocalQuickFix {
  private static final PhpChangeFunctionSignatureFromUsageQuickFix INSTANCE = new PhpChangeFunctionSignatureFromUsageQuickFix();

  /** The problem at the anchor; the fix comes with it in the editor only, since it opens a dialog. */
  public static @NotNull ProblemDescriptor getDescriptor(@NotNull PsiElement anchor, @NotNull String description, boolean isOnTheFly) {
    LocalQuickFix[] fixes = isOnTheFly ? new LocalQuickFix[]{INSTANCE} : LocalQuickFix.EMPTY_ARRAY;
    return InspectionManager.getInstance(anchor.getProject())
      .createProblemDescriptor(anchor, description, isOnTheFly, fixes, ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.change.function.signature.from.usage");
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    FunctionReference call = PhpPsiUtil.getParentByCondition(descriptor.getPsiElement(), false, FunctionReference.INSTANCEOF);
    PsiElement function = call != null ? call.resolve() : null;
    if (function instanceof Function) {
      new PhpChangeSignatureHandler().invoke(project, new PsiElement[]{function}, null);
    }
  }
}
