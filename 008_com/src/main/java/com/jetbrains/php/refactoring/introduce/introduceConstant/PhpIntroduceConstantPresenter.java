/*
 * Drives the introduce-constant refactoring dialog. On construction it gathers the constants
 * already declared in the target scope and passes them to handleDeclarations. It then fills the
 * display with the occurrence count, suggested names and two syntax flags, and checks each name
 * the user types. The display object is also returned as the settings. validate and the name
 * provider both read the inherited myOccupiedNames set.
 */
package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceRefactoringHandler;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpIntroduceConstantPresenter extends
                                                 PhpIntroduceBasePresenter<PhpIntroduceConstantDisplay, PhpIntroduceConstantSettings, PhpIntroduceRefactoringHandler<PhpIntroduceConstantSettings>>
  implements PhpIntroduceBasePresenter.DisplayHandler {

  public PhpIntroduceConstantPresenter(PhpIntroduceConstantDisplay display,
                                       PhpIntroduceRefactoringHandler<PhpIntroduceConstantSettings> refactoringHandler,
                                       PhpIntroduceContext introduceContext) {
    super(display, refactoringHandler, introduceContext);
    // Declarations come from the same scope that initDisplay inspects. A class scope yields its
    // class constants, and a file or namespace scope yields Constant elements found outside nested
    // classes and functions.
    handleDeclarations(collectConstDeclarations(introduceContext));
  }

  @Override
  public PhpIntroduceConstantSettings getSettings() {
    // The display implements the settings interface, so the values entered in the dialog are read
    // straight from it.
    return myDisplay;
  }

  @Override
  protected void initDisplay() {
    // Constant syntax is offered only for a file scope whose selected expression passes
    // isAllowedAsConstantValue. For example, a class scope gives isFileScope false and therefore
    // allowConstSyntax false, whatever the expression.
    boolean isFileScope = myIntroduceContext.getScope() instanceof PhpFile;
    boolean allowConstSyntax = isFileScope && PhpCodeValidationUtil.isAllowedAsConstantValue(myIntroduceContext.getLogicalElement());

    myDisplay.setData(myIntroduceContext.getOccurrencesCount(),
                      new PhpIntroduceConstantNameSuggestionProvider(myIntroduceContext, myOccupiedNames).getSuggestedNames(), this,
                      isFileScope, allowConstSyntax);
  }

  @NotNull
  @Override
  public Pair<Boolean, String> validate(PhpIntroduceConstantDisplay display) {
    String name = display.getName();
    // The checks run in a fixed order and stop at the first hit: identifier syntax, then reserved
    // keyword, then a clash with an occupied name.
    if (!PhpLangUtil.isPhpIdentifier(name)) {
      return new Pair<Boolean, String>(false, PhpBundle.message("refactoring.introduce.base.validator.not.valid.identifier", name));
    }
    else if (PhpLangUtil.isPhpReservedKeyword(name)) {
      return new Pair<Boolean, String>(false, PhpBundle.message("refactoring.introduce.base.validator.reserved.keyword", name));
    }
    else if (myOccupiedNames.contains(name)) {
      // Unlike the two failures above, a clash returns true as the first element while still
      // carrying the conflict message. For example, if MAX is already in myOccupiedNames, entering
      // MAX gives (true, conflict message).
      return new Pair<Boolean, String>(true, PhpBundle.message("refactoring.introduce.constant.conflict.already.exists", name));
    }
    return EVERYTHING_IS_OK;
  }

  @Override
  public void collectConflicts(MultiMap<PsiElement, String> conflicts) {

  }

  /**
   * Returns the named elements already declared in the scope. Class scopes delegate to FieldImpl,
   * while file and namespace scopes are walked with a visitor that stops at nested declarations.
   */
  private static Set<? extends PhpNamedElement> collectConstDeclarations(PhpIntroduceContext introduceContext) {
    PsiElement scope = introduceContext.getScope();
    if (scope instanceof PhpClass) {
      return FieldImpl.collectClassConstDeclarations((PhpClass)scope);
    }
    else if (scope instanceof PhpFile) {
      final Set<Constant> constants = new HashSet<Constant>();

      scope.accept(new PhpElementVisitor() {
        @Override
        public void visitPhpElement(PhpPsiElement element) {
          // Classes, namespaces and functions are not entered, so only constants at file level
          // outside them are gathered. A Constant's own children are not visited either.
          if (element instanceof PhpClass || element instanceof PhpNamespace || element instanceof Function) {
            return;
          }
          else if (element instanceof Constant) {
            constants.add((Constant)element);
          }
          else {
            element.acceptChildren(this);
          }
        }
      });

      return constants;
    }
    else if (scope instanceof PhpNamespace) {
      final Set<Constant> constants = new HashSet<Constant>();

      scope.accept(new PhpElementVisitor() {
        @Override
        public void visitPhpElement(PhpPsiElement element) {
          // PhpNamespace is absent from this stop list, so a namespace reached here is entered
          // rather than skipped. Nested files, classes and functions are left out.
          if (element instanceof PhpClass || element instanceof PhpFile || element instanceof Function) {
            return;
          }
          else if (element instanceof Constant) {
            constants.add((Constant)element);
          }
          else {
            element.acceptChildren(this);
          }
        }
      });

      return constants;
    }
    assert false;
    return null;
  }

}
