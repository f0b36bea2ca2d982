package com.jetbrains.php.lang.inspections.quickfix.type;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * For a returned value that the declared return type doesn't cover: widens the return type of the
 * enclosing function to the given one (the declared type joined with the returned value's type).
 */
public class PhpExtendReturnTypeQuickFix implements LocalQuickFix {
  private final String myCurrentType;
  private final PhpType myNewType;

  public PhpExtendReturnTypeQuickFix(@NotNull PhpType currentType, @NotNull PhpType newType) {
    myCurrentType = currentType.toString();
    myNewType = newType;
  }

  @Override
  public @Nls @NotNull String getName() {
    return PhpBundle.message("quickfix.extend.return.type.name", myCurrentType, myNewType.toString());
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.extend.return.type.family.name");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    Function function = PhpChangeReturnTypeQuickFix.getFunctionByReturnStatement(descriptor.getPsiElement());
    if (function != null) {
      PhpChangeReturnTypeQuickFix.changeReturnType(function, myNewType);
    }
  }
}
