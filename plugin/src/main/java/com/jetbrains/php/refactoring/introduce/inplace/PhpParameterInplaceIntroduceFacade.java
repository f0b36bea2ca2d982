/*
 * Parameter variant of the variable facade. It reuses the variable settings and suggested names,
 * but starts an in-place rename titled for parameter extraction.
 */
package com.jetbrains.php.refactoring.introduce.inplace;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableSettings;

import org.jetbrains.annotations.NotNull;

public class PhpParameterInplaceIntroduceFacade extends PhpVariableInplaceIntroduceFacade {
  public PhpParameterInplaceIntroduceFacade(PhpIntroduceContext functionContext) {
    super(functionContext);
  }

  @Override
  public void performInplaceIntroduce(@NotNull PsiElement introducedElement, PhpIntroduceVariableSettings settings) {
    // Elements without a name cannot be renamed in place, so nothing is started for them.
    if (introducedElement instanceof PsiNamedElement) {
      new PhpInplaceVariableIntroducer((PsiNamedElement)introducedElement,
                                       myContext,
                                       PhpBundle.message("refactoring.extract.parameter.name"))
        .performInplaceRefactoring(mySuggestedNames);
    }
  }
}
