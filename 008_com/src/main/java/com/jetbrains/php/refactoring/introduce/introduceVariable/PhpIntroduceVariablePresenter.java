/*
 * Connects the introduce-variable dialog to the handler. It collects names declared around the
 * selected element, fills the display with the occurrence count, suggested names and whether
 * embedding into a string is allowed, and checks the chosen name. The display also serves as the
 * settings object that the handler reads.
 */
package com.jetbrains.php.refactoring.introduce.introduceVariable;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceRefactoringHandler;

import org.jetbrains.annotations.NotNull;

public class PhpIntroduceVariablePresenter extends
    PhpIntroduceBasePresenter<PhpIntroduceVariableDisplay, PhpIntroduceVariableSettings,
                              PhpIntroduceRefactoringHandler<PhpIntroduceVariableSettings>> implements PhpIntroduceBasePresenter.DisplayHandler {
  public PhpIntroduceVariablePresenter(PhpIntroduceVariableDisplay display,
                                       PhpIntroduceRefactoringHandler<PhpIntroduceVariableSettings> refactoringHandler,
                                       PhpIntroduceContext introduceContext) {
    super(display, refactoringHandler, introduceContext);
    // Declarations around the physical element are gathered in the constructor; myDeclarations
    // then feeds the name suggestion provider in initDisplay.
    handleDeclarations(VariableImpl.collectDeclarations(myIntroduceContext.getPhysicalElement(), true, null));
  }

  protected void initDisplay() {
    myDisplay.setData(myIntroduceContext.getOccurrencesCount(), new PhpIntroduceVariableNameSuggestionProvider(myIntroduceContext, myDeclarations).getSuggestedNames(),
               this, PhpRefactoringUtil.isEmbedVariableAllowed(myIntroduceContext));
  }

  @Override
  public PhpIntroduceVariableSettings getSettings() {
    return myDisplay;
  }

  @NotNull
  @Override
  public Pair<Boolean, String> validate(PhpIntroduceVariableDisplay display) {
    // An invalid PHP identifier gives a pair whose first value is false, and a name found among
    // the occupied names gives a pair whose first value is true with a conflict message. Any other
    // name returns EVERYTHING_IS_OK.
    String name = display.getName();

    if (!PhpLangUtil.isPhpIdentifier(name)) {
      return new Pair(false, PhpBundle.message("refactoring.introduce.base.validator.not.valid.identifier", name));
    }
    if (myOccupiedNames.contains(name)) {
      return new Pair(true, PhpBundle.message("refactoring.introduce.variable.conflict.already.exists", name));
    }
    return EVERYTHING_IS_OK;
  }

  @Override
  public void collectConflicts(MultiMap<PsiElement, String> conflicts) {
    // Only loop-condition conflicts are added here, through the base presenter's check.
    checkLoopConditionConflict(conflicts, myIntroduceContext);
  }
}
