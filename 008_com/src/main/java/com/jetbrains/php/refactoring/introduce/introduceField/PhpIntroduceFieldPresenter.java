/*
 * Backs the introduce-field dialog: it checks the field name the user types and decides which
 * initialisation choices the display offers. The constructor hands the field declarations found in
 * the refactoring scope, together with PHP's reserved field names, to the base class's
 * handleDeclarations. validate reads myOccupiedNames, which the base class owns. initDisplay works
 * out every option flag from the enclosing method and the expression being extracted, then pushes
 * them to the display in a single setData call. The display object also serves as the settings
 * object.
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
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseDisplay;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceRefactoringHandler;

import org.jetbrains.annotations.NotNull;

public class PhpIntroduceFieldPresenter extends PhpIntroduceBasePresenter<PhpIntroduceFieldDisplay, PhpIntroduceFieldSettings,
  PhpIntroduceRefactoringHandler<PhpIntroduceFieldSettings>> implements PhpIntroduceBasePresenter.DisplayHandler {

  public PhpIntroduceFieldPresenter(PhpIntroduceFieldDisplay display,
                                    PhpIntroduceRefactoringHandler<PhpIntroduceFieldSettings> refactoringHandler,
                                    PhpIntroduceContext introduceContext) {
    super(display, refactoringHandler, introduceContext);
    // The cast requires the context's scope to be a PhpPsiElement; any other scope type throws
    // ClassCastException at construction.
    handleDeclarations(FieldImpl.collectFieldDeclarations((PhpPsiElement)introduceContext.getScope()), PhpLangUtil.getPhpReservedFieldNames());
  }

  @Override
  public void collectConflicts(MultiMap<PsiElement, String> conflicts) {

  }

  @NotNull
  public Pair<Boolean, String> validate(final PhpIntroduceFieldDisplay settings) {
    String name = settings.getName();
    if (!PhpLangUtil.isPhpIdentifier(name)) {
      return new Pair<>(Boolean.FALSE,
                                          PhpBundle.message("refactoring.introduce.base.validator.not.valid.identifier", name));
    }
    if (PhpLangUtil.isPhpReservedFieldName(name)) {
      return new Pair<>(Boolean.FALSE,
                                          PhpBundle.message("refactoring.introduce.field.validator.reserved.field.name", name));
    }
    if (myOccupiedNames.contains(name)) {
      return new Pair<>(Boolean.TRUE,
                                          PhpBundle.message("refactoring.introduce.field.conflict.already.exists", name));
    }
    return EVERYTHING_IS_OK;
  }

  @Override
  protected void initDisplay() {
    // Assumes the context is always a Method; a plain function context would fail this cast.
    final Method contextMethod = (Method)myIntroduceContext.getContext();
    boolean isStatic = contextMethod.isStatic();
    boolean methodIsConstructor = PhpRefactoringUtil.isConstructor((Method)myIntroduceContext.getContext());
    boolean allowInitInMethodIfAll = methodIsConstructor || myIntroduceContext.isInSameContext();

    final PsiElement element = myIntroduceContext.getInitializeValue();
    // Constructor initialisation needs an instance method other than the constructor, with no
    // local variables in the initializer. For a static method this is always false.
    boolean allowInitInConstructor = !isStatic && !methodIsConstructor && (element == null || !PhpRefactoringUtil.containsLocalVariables(element));
    // A null initializer counts as allowed, so the declaration option is offered when there is no
    // value to check.
    boolean allowInitInFieldDeclaration = (element == null || PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(element));

    // The introduce-method panel is likewise never offered in a static method.
    boolean allowIntroduceMethodPanel = !isStatic && PhpRefactoringUtil.isEmbedVariableAllowed(myIntroduceContext);
    ((PhpIntroduceFieldDisplay)myDisplay).setData(myIntroduceContext.getOccurrencesCount(),
                                                       new PhpIntroduceFieldNameSuggestionProvider(myIntroduceContext,
                                                                                                   myOccupiedNames).getSuggestedNames(),
                                                       this, allowInitInFieldDeclaration, allowInitInConstructor, allowInitInMethodIfAll,
                                                       allowIntroduceMethodPanel, methodIsConstructor, isStatic, myIntroduceContext.isToReplaceSourceElement());
  }

  @Override
  public PhpIntroduceFieldSettings getSettings() {
    // Works only because the display class also implements PhpIntroduceFieldSettings.
    return (PhpIntroduceFieldSettings)myDisplay;
  }

  @Override
  @NotNull
  public Pair validate(final PhpIntroduceBaseDisplay settings) {
    return validate((PhpIntroduceFieldDisplay)settings);
  }
}
