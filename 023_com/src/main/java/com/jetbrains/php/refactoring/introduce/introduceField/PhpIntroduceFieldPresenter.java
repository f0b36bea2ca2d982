/*
 * Drives the introduce-field dialog. The constructor hands the scope's existing field declarations
 * and the predefined dynamic field names to the base presenter. initDisplay works out which
 * initialization options apply from the surrounding context and pushes them, with suggested names,
 * into the display. validate checks the name typed there. The display itself doubles as the
 * settings object returned to the refactoring handler.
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

public class PhpIntroduceFieldPresenter
  extends PhpIntroduceBasePresenter<PhpIntroduceFieldDisplay, PhpIntroduceFieldSettings,
  PhpIntroduceRefactoringHandler<PhpIntroduceFieldSettings>> implements PhpIntroduceBasePresenter.DisplayHandler<PhpIntroduceFieldDisplay> {


  public PhpIntroduceFieldPresenter(
    PhpIntroduceFieldDisplay display,
    PhpIntroduceRefactoringHandler<PhpIntroduceFieldSettings> refactoringHandler,
    PhpIntroduceContext introduceContext) {
    super(display, refactoringHandler, introduceContext);

    // Casts the scope to PhpPsiElement, so a scope that is not one throws ClassCastException here.
    handleDeclarations(
      FieldImpl.collectFieldDeclarations((PhpPsiElement) introduceContext.getScope()),
      PhpLangUtil.PREDEFINED_DYNAMIC_FIELDS_SET);
  }

  @NotNull
  @Override
  public Pair<Boolean, String> validate(PhpIntroduceFieldDisplay display) {
    String name = display.getName();
    // Checks run in order: identifier syntax, then reserved field names, then clashes. The first
    // failing check decides the result.
    if (!PhpLangUtil.isPhpIdentifier(name)) {
      return new Pair<>(
        false,
        PhpBundle.message("refactoring.extract.base.validator.not.valid.identifier", name)
      );
    }
    if (PhpLangUtil.isPhpReservedFieldName(name)) {
      return new Pair<>(
        false,
        PhpBundle.message("refactoring.extract.field.validator.reserved.field.name", name)
      );
    }
    // Unlike the two checks above, a clash with an occupied name returns true together with its
    // message, not false. For example, typing "count" when a field "count" already exists yields
    // (true, conflict message).
    if (myOccupiedNames.contains(name)) {
      return new Pair<>(
        true,
        PhpBundle.message("refactoring.extract.field.conflict.already.exists", name)
      );
    }
    return EVERYTHING_IS_OK;
  }

  @Override
  protected void initDisplay() {
    boolean isStaticSelected = PhpIntroduceFieldHandler.isStaticContext(myIntroduceContext.getContext());
    boolean isInConstructor = (myIntroduceContext.getContext() instanceof Method) &&
                              PhpRefactoringUtil.isConstructor((Method) myIntroduceContext.getContext());
    // Initializing inside a method is offered when the expression sits in the constructor, or when
    // the context reports it is in the same context.
    boolean isInitInMethod = isInConstructor || myIntroduceContext.isInSameContext();

    PsiElement initializeValue = myIntroduceContext.getInitializeValue();
    // Initialization is disallowed in a static context, in the constructor, and when the
    // initializer uses local variables. For example, the initializer "$a + 1" with a local $a
    // makes this false.
    boolean isInitAllowed = !isStaticSelected &&
                            !isInConstructor && (
                              initializeValue == null || !PhpRefactoringUtil.containsLocalVariables(initializeValue)
                            );

    // This flag only says whether the initializer may serve as a field default value. A null
    // initializer counts as allowed.
    boolean isInitFieldExpression = initializeValue == null || PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(initializeValue);

    // The embed-variable option is never shown for a static field, whatever isEmbedVariableAllowed
    // returns.
    boolean isNeedEmbedDisplay = !isStaticSelected && PhpRefactoringUtil.isEmbedVariableAllowed(myIntroduceContext);

    myDisplay.setData(
      myIntroduceContext.getOccurrencesCount(),
      new PhpIntroduceFieldNameSuggestionProvider(myIntroduceContext, myOccupiedNames).getSuggestedNames(),
      this,
      isInitFieldExpression,
      isInitAllowed,
      isInitInMethod,
      isNeedEmbedDisplay,
      isInConstructor,
      isStaticSelected,
      myIntroduceContext.isToReplaceSourceElement());
  }

  @Override
  public PhpIntroduceFieldSettings getSettings() {
    // The display implements the settings interface, so the user's current choices are read
    // straight from the dialog.
    return myDisplay;
  }

  @Override
  public void collectConflicts(MultiMap<PsiElement, String> conflicts) {
  }
}
