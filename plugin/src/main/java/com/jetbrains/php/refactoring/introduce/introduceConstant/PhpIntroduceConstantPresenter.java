/*
 * Drives the introduce-constant dialog. At construction it gathers the constants already declared
 * in the target scope and hands them to handleDeclarations. For a class scope these are the class
 * constants; for a file or namespace scope they are the constants outside nested classes and
 * functions. initDisplay fills the display with the occurrence count, the names, this presenter as
 * handler, the scope and whether const syntax is allowed. Names come from presets set earlier or
 * from a fresh suggestion provider. validate checks the typed name against identifier rules,
 * reserved keywords and myOccupiedNames. The display object also serves as the settings.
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
import com.jetbrains.php.lang.psi.elements.PhpModifier;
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

/**
 * Implements DisplayHandler so that initDisplay can pass the presenter itself to setData as the
 * handler.
 */
public final class PhpIntroduceConstantPresenter extends
                                                 PhpIntroduceBasePresenter<PhpIntroduceConstantDisplay, PhpIntroduceConstantSettings, PhpIntroduceRefactoringHandler<PhpIntroduceConstantSettings>>
    implements PhpIntroduceBasePresenter.DisplayHandler<PhpIntroduceConstantDisplay> {
  // Presets of a dialog reopened from the in-place introducer: the names and visibility already chosen.
  private String[] mySuggestedNames;
  private PhpModifier.Access myAccess;

  public PhpIntroduceConstantPresenter(PhpIntroduceConstantDisplay display,
                                       PhpIntroduceRefactoringHandler<PhpIntroduceConstantSettings> refactoringHandler,
                                       PhpIntroduceContext introduceContext) {
    super(display, refactoringHandler, introduceContext);

    // Declarations are gathered once, here, from the scope held by the context.
    handleDeclarations(collectConstDeclarations(introduceContext));
  }

  @Override
  public PhpIntroduceConstantSettings getSettings() {
    // The display implements the settings interface, so settings reflect the dialog's current
    // values.
    return myDisplay;
  }

  @Override
  protected void initDisplay() {
    final boolean isFileScope = myIntroduceContext.getScope() instanceof PhpFile;
    // Const syntax is offered only in file scope, and only when the selected element is allowed as
    // a constant value. In a class or namespace scope it is false whatever the element is.
    final boolean allowConstSyntax = !isFileScope
                                 ? false
                                 : PhpCodeValidationUtil.isAllowedAsConstantValue(myIntroduceContext.getLogicalElement());

    // Preset names win when setSuggestedNames gave a non-null array; otherwise a new provider
    // suggests names that avoid myOccupiedNames.
    myDisplay.setData(myIntroduceContext.getOccurrencesCount(),
                      mySuggestedNames != null ? mySuggestedNames
                      : new PhpIntroduceConstantNameSuggestionProvider(myIntroduceContext, myOccupiedNames).getSuggestedNames(),
                      this,
                      myIntroduceContext.getScope(),
                      allowConstSyntax);
    // A null access leaves the display's own default visibility.
    if (myAccess != null) myDisplay.setAccess(myAccess);
  }

  /**
   * Read in initDisplay, so it only takes effect if called before the display is initialized.
   */
  public void setSuggestedNames(String... names) {
    mySuggestedNames = names;
  }

  public void setAccess(PhpModifier.Access access) {
    myAccess = access;
  }

  /** This dialog has no move-to-class option (another version's has), so the preset is not shown. */
  public void setMoveToClassByDefault(boolean moveToClass) {
  }

  @NotNull
  @Override
  public Pair<Boolean, String> validate(PhpIntroduceConstantDisplay display) {
    final String name = display.getName();

    // Checks run in order: a malformed name such as "1X" gets the identifier message before any
    // keyword or clash check.
    if (!PhpLangUtil.isPhpIdentifier(name)) {
      return new Pair<Boolean, String>(false, PhpBundle.message("refactoring.introduce.base.validator.not.valid.identifier", name));
    }
    else if (PhpLangUtil.isPhpReservedKeyword(name)) {
      return new Pair<Boolean, String>(false, PhpBundle.message("refactoring.introduce.base.validator.reserved.keyword", name));
    }
    else if (myOccupiedNames.contains(name)) {
      // Marked true, unlike the two rejections above, so a clash with an existing constant comes
      // with a message but is not flagged false.
      return new Pair<Boolean, String>(true, PhpBundle.message("refactoring.introduce.constant.conflict.already.exists", name));
    }

    return EVERYTHING_IS_OK;
  }

  @Override
  public void collectConflicts(MultiMap<PsiElement, String> conflicts) {
  }

  /**
   * Returns the declarations whose names the new constant would clash with in the given scope.
   */
  private static Set<? extends PhpNamedElement> collectConstDeclarations(final PhpIntroduceContext introduceContext) {
    PsiElement scope = introduceContext.getScope();

    if (scope instanceof PhpClass) {
      return FieldImpl.collectClassConstDeclarations((PhpClass)scope);
    }
    else if (scope instanceof PhpFile) {
      final Set<Constant> constants = new HashSet<Constant>();

      // The walk does not enter classes, namespaces or functions. Constants are recorded without
      // descending further, so only file-level constants outside any namespace are found.
      scope.accept(new PhpElementVisitor() {

        @Override
        public void visitPhpElement(PhpPsiElement phpElement) {
          if (phpElement instanceof PhpClass ||
              phpElement instanceof PhpNamespace ||
              phpElement instanceof Function) {
            return;
          }

          if (phpElement instanceof Constant) {
            constants.add((Constant)phpElement);
          }
          else {
            phpElement.acceptChildren(this);
          }
        }
      });

      return constants;
    }
    else if (scope instanceof PhpNamespace) {
      final Set<Constant> constants = new HashSet<Constant>();

      // Unlike the file case, PhpNamespace is not skipped here, because the scope being walked is
      // itself a namespace; PhpFile is skipped instead.
      scope.accept(new PhpElementVisitor() {

        @Override
        public void visitPhpElement(PhpPsiElement phpElement) {
          if (phpElement instanceof PhpClass ||
              phpElement instanceof PhpFile ||
              phpElement instanceof Function) {
            return;
          }

          if (phpElement instanceof Constant) {
            constants.add((Constant)phpElement);
          }
          else {
            phpElement.acceptChildren(this);
          }
        }
      });

      return constants;
    }

    // Any other scope type is unexpected; with assertions disabled, null is returned to the
    // constructor.
    assert false;
    return null;
  }
}
