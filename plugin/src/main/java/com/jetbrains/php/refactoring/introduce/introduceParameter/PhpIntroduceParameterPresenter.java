package com.jetbrains.php.refactoring.introduce.introduceParameter;

import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceRefactoringHandler;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableDisplay;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariablePresenter;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableSettings;

/**
 * Drives the extract-parameter dialog; the names and checks are those of a new variable, since the
 * parameter is one inside the function.
 */
public class PhpIntroduceParameterPresenter extends PhpIntroduceVariablePresenter {
  public PhpIntroduceParameterPresenter(PhpIntroduceVariableDisplay display,
                                        PhpIntroduceRefactoringHandler<PhpIntroduceVariableSettings> refactoringHandler,
                                        PhpIntroduceContext introduceContext) {
    super(display, refactoringHandler, introduceContext);
  }
}
