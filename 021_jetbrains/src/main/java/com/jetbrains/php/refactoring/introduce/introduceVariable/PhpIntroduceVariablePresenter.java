/*
 * Connects the introduce-variable dialog with the handler. On construction it gathers the variable
 * declarations visible from the selected element and hands them to handleDeclarations; the name
 * suggester also receives myDeclarations. initDisplay fills the dialog with the occurrence count,
 * suggested names and whether the variable may be embedded in a string. The display itself acts as
 * the settings object, and validate and collectConflicts check the chosen name and loop
 * conditions.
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

public final class PhpIntroduceVariablePresenter
  extends PhpIntroduceBasePresenter<PhpIntroduceVariableDisplay, PhpIntroduceVariableSettings, PhpIntroduceRefactoringHandler<PhpIntroduceVariableSettings>>
  implements PhpIntroduceBasePresenter.DisplayHandler<PhpIntroduceVariableDisplay> {

  public PhpIntroduceVariablePresenter(PhpIntroduceVariableDisplay display,
                                       PhpIntroduceRefactoringHandler<PhpIntroduceVariableSettings> refactoringHandler,
                                       PhpIntroduceContext introduceContext) {
    super(display, refactoringHandler, introduceContext);
    handleDeclarations(VariableImpl
      .collectDeclarations(myIntroduceContext.getPhysicalElement(), true, null));
  }

  @Override
  protected void initDisplay() {
    myDisplay.setData(myIntroduceContext.getOccurrencesCount(),
                      new PhpIntroduceVariableNameSuggestionProvider(myIntroduceContext, myDeclarations).getSuggestedNames(), this,
                      PhpRefactoringUtil.isEmbedVariableAllowed(myIntroduceContext));
  }

  @Override
  public PhpIntroduceVariableSettings getSettings() {
    // The display implements the settings interface, so the dialog's current values are read
    // directly as the refactoring settings.
    return myDisplay;
  }

  @Override
  @NotNull
  public Pair<Boolean, String> validate(PhpIntroduceVariableDisplay display) {
    String name = display.getName();
    // A name that is not a PHP identifier is refused first, before the occupied-name check.
    boolean isValidPhpIdentifier = PhpLangUtil.isPhpIdentifier(name);
    if (!isValidPhpIdentifier) {
      return new Pair<>(false, PhpBundle.message("refactoring.introduce.base.validator.not.valid.identifier", name));
    }
    else if (myOccupiedNames.contains(name)) {
      // An existing name returns true with a message, so it is reported as a conflict, unlike an
      // invalid identifier, which returns false.
      return new Pair<>(true, PhpBundle.message("refactoring.introduce.variable.conflict.already.exists", name));
    }
    else {
      return EVERYTHING_IS_OK;
    }
  }

  @Override
  public void collectConflicts(final MultiMap<PsiElement, String> conflicts) {
    // Loop-condition checks are the only conflicts collected for this refactoring.
    checkLoopConditionConflict(conflicts, myIntroduceContext);
  }
}
