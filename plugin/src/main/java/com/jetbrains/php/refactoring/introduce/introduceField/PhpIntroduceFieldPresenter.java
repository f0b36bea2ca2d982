/*
 * Drives the introduce-field refactoring between its display and the refactoring handler. The
 * constructor passes the field declarations found in the context scope and the reserved PHP field
 * names to handleDeclarations. validate then checks a typed name against identifier rules,
 * reserved names and myOccupiedNames. initDisplay derives which initialisation places and options
 * to offer from the enclosing method and the selected expression, and hands them, suggested names
 * and this presenter as handler to the display, which also serves as the settings object.
 */
package com.jetbrains.php.refactoring.introduce.introduceField;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceRefactoringHandler;

import org.jetbrains.annotations.NotNull;

public class PhpIntroduceFieldPresenter extends
        PhpIntroduceBasePresenter<PhpIntroduceFieldDisplay, PhpIntroduceFieldSettings, PhpIntroduceRefactoringHandler<PhpIntroduceFieldSettings>> implements
        PhpIntroduceBasePresenter.DisplayHandler<PhpIntroduceFieldDisplay> {

    public PhpIntroduceFieldPresenter(PhpIntroduceFieldDisplay display, PhpIntroduceRefactoringHandler<PhpIntroduceFieldSettings> refactoringHandler, PhpIntroduceContext introduceContext) {
        super(display, refactoringHandler, introduceContext);
        // The scope is cast to PhpPsiElement, so the context must supply a PHP PSI element or this
        // throws ClassCastException.
        this.handleDeclarations(FieldImpl.collectFieldDeclarations((PhpPsiElement) introduceContext.getScope()), PhpLangUtil.getPhpReservedFieldNames());
    }

    @NotNull
    @Override
    public Pair<Boolean, String> validate(PhpIntroduceFieldDisplay display) {
        String name = display.getName();
        // Checks run in order and the first failure wins: a name like 1x stops at the identifier
        // check before the reserved-name check is reached.
        if (!PhpLangUtil.isPhpIdentifier(name)) {
            return new Pair<>(false, PhpBundle.message("refactoring.introduce.base.validator.not.valid.identifier", name));
        } else if (PhpLangUtil.isPhpReservedFieldName(name)) {
            return new Pair<>(false, PhpBundle.message("refactoring.introduce.field.validator.reserved.field.name", name));
        } else if (myOccupiedNames.contains(name)) {
            // A clash with an occupied name returns true with its message, unlike the two failures
            // above, which return false.
            return new Pair<>(true, PhpBundle.message("refactoring.introduce.field.conflict.already.exists", name));
        }
        return EVERYTHING_IS_OK;
    }

    @Override
    protected void initDisplay() {
        // The context must be a Method; the cast throws ClassCastException otherwise.
        Method context = (Method) (myIntroduceContext.getContext());
        boolean isStatic = context.isStatic();
        boolean allowInitInMethodIfAll;
        boolean allowInitInConstructor;
        boolean allowInitInFieldDeclaration;
        boolean allowIntroduceMethodPanel;

        boolean isMethodConstructor = PhpRefactoringUtil.isConstructor((Method) (myIntroduceContext.getContext()));

        // Offered when the expression is inside a constructor or all occurrences share one
        // context.
        allowInitInMethodIfAll = isMethodConstructor || myIntroduceContext.isInSameContext();
        // Offered only for an instance method other than the constructor whose expression uses no
        // local variables; for a static method this and the method panel flag below are both
        // false.
        allowInitInConstructor = !isStatic && !PhpRefactoringUtil.containsLocalVariables(myIntroduceContext.getLogicalElement()) && !isMethodConstructor;
        allowInitInFieldDeclaration = PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(myIntroduceContext.getLogicalElement());
        allowIntroduceMethodPanel = !isStatic && PhpRefactoringUtil.isEmbedVariableAllowed(myIntroduceContext);

        // Suggested names are built against myOccupiedNames, and this presenter is passed as the
        // display's handler.
        myDisplay.setData(myIntroduceContext.getOccurrencesCount(),
                new PhpIntroduceFieldNameSuggestionProvider(myIntroduceContext, myOccupiedNames).getSuggestedNames(),
                this,
                allowInitInFieldDeclaration,
                allowInitInConstructor,
                allowInitInMethodIfAll,
                allowIntroduceMethodPanel,
                isMethodConstructor,
                isStatic
        );
    }

    @Override
    public PhpIntroduceFieldSettings getSettings() {
        // The display doubles as the settings object, so the settings read the values held in the
        // dialog.
        return myDisplay;
    }

    @Override
    public void collectConflicts(MultiMap<PsiElement, String> conflicts) {

    }
}
