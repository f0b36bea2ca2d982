/*
 * Presenter for introducing a PHP variable. It gathers the declarations visible at the selected
 * expression and fills the display with the occurrence count and suggested names. It also serves
 * as the display's handler, checking the typed name and reporting conflicts. The display itself
 * serves as the settings passed on to the refactoring.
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
                PhpIntroduceRefactoringHandler<PhpIntroduceVariableSettings>> implements
        PhpIntroduceBasePresenter.DisplayHandler<PhpIntroduceVariableDisplay> {

    public PhpIntroduceVariablePresenter(PhpIntroduceVariableDisplay phpIntroduceVariableDisplay,
                                         final PhpIntroduceRefactoringHandler<PhpIntroduceVariableSettings> refactoringHandler,
                                         final PhpIntroduceContext introduceContext) {
        super(phpIntroduceVariableDisplay, refactoringHandler, introduceContext);
        // Declarations visible at the physical element are collected once here. initDisplay and
        // validate later read myDeclarations and myOccupiedNames.
        handleDeclarations(VariableImpl.collectDeclarations(myIntroduceContext.getPhysicalElement(), true, null));
    }

    @Override
    protected void initDisplay() {
        // Passes this presenter as the handler, so the display calls back into validate. The last
        // argument tells whether embedding the variable is allowed in this context.
        myDisplay.setData(myIntroduceContext.getOccurrencesCount(), new PhpIntroduceVariableNameSuggestionProvider(myIntroduceContext, myDeclarations).getSuggestedNames(),
                this, PhpRefactoringUtil.isEmbedVariableAllowed(myIntroduceContext));
    }

    @Override
    public PhpIntroduceVariableSettings getSettings() {
        // The display holds the chosen name and options, so it is returned as the settings.
        return myDisplay;
    }


    /**
     * A name that is not a PHP identifier returns false with an error message. A name already
     * taken returns true with a conflict message, so the flag tells the two cases apart. Any other
     * name returns EVERYTHING_IS_OK.
     */
    @Override
    @NotNull
    public Pair<Boolean, String> validate(PhpIntroduceVariableDisplay phpIntroduceVariableDisplay) {
        final String name = phpIntroduceVariableDisplay.getName();
        if (!PhpLangUtil.isPhpIdentifier(name)) {
            return new Pair<Boolean, String>(false,
                    PhpBundle.message("refactoring.introduce.base.validator.not.valid.identifier", name));
        }
        if (myOccupiedNames.contains(name)) {
            return new Pair<Boolean, String>(true,
                    PhpBundle.message("refactoring.introduce.variable.conflict.already.exists", name));
        }
        return EVERYTHING_IS_OK;
    }

    @Override
    public void collectConflicts(MultiMap<PsiElement, String> conflicts) {
        // The only conflict checked here is one with a loop condition.
        checkLoopConditionConflict(conflicts, myIntroduceContext);
    }

}
