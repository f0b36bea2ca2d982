/*
 * Runs the in-place rename of a newly introduced field, then moves the field's initialization to
 * the place chosen in an optional panel. The panel offers only the places that the static allow
 * checks accept for the context, and it is omitted when none apply. myTarget points either to the
 * Field or to an element containing the initializing assignment, depending on the settings' init
 * place. After the rename, moveOffsetAfter compares the panel's choice with the settings, rewrites
 * the PSI through putDeclarationInField or putDeclarationInMethod, and stores the choice for
 * getLastSelectedInitPlace.
 */
package com.jetbrains.php.refactoring.introduce.inplace;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.introduceField.PhpIntroduceFieldHandler;
import com.jetbrains.php.refactoring.introduce.introduceField.PhpIntroduceFieldSettings;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInplaceFieldIntroducer extends PhpInplaceVariableIntroducer {
  /**
   * Project property key holding the last chosen init place in its string form.
   */
  @NotNull private static final String LAST_SELECTED_INIT_PLACE = PhpInplaceFieldIntroducer.class.getName() + ".lastSelectedInitPlace";

  @Nullable private final PhpFieldIntroducePanel myPanel;
  /**
   * Smart pointer, so the target can still be looked up after the rename template has edited the
   * document.
   */
  protected final SmartPsiElementPointer<PsiElement> myTarget;
  protected final PhpIntroduceContext myIntroduceContext;
  private final PhpIntroduceFieldSettings mySettings;

  public PhpInplaceFieldIntroducer(PhpIntroduceContext introduceContext,
                                   PhpIntroduceFieldSettings mySettings,
                                   PsiNamedElement elementToRename,
                                   PsiElement target) {
    super(elementToRename,
          introduceContext,
          PhpBundle.message("refactoring.extract.field.name"));
    this.mySettings = mySettings;
    myIntroduceContext = introduceContext;
    myTarget = SmartPointerManager.getInstance(introduceContext.getProject()).createSmartPsiElementPointer(target);
    // Built last because createPanel reads mySettings and myIntroduceContext, which must already
    // be assigned.
    myPanel = createPanel();
  }

  @Nullable
  protected PhpFieldIntroducePanel createPanel() {
    boolean allowInitInConstructor = allowInitInConstructor(myIntroduceContext);
    boolean allowInitInFieldDeclaration = allowInitInFieldDeclaration(myIntroduceContext);
    boolean allowInitInSetUp = allowInitInSetUp(myIntroduceContext);

    // Example: an initializer that uses a local variable inside a static method fails the
    // constructor check. If it is also not a valid default value and the scope is not a test
    // class, no panel is built.
    return allowInitInConstructor || allowInitInFieldDeclaration || allowInitInSetUp
           ? new PhpFieldIntroducePanel(myProject, allowInitInFieldDeclaration, allowInitInConstructor, allowInitInSetUp,
                                        mySettings.getInitPlace())
           : null;
  }

  public static boolean allowInitInFieldDeclaration(@NotNull PhpIntroduceContext introduceContext) {
    PsiElement initValue = introduceContext.getInitializeValue();
    // A missing initializer counts as allowed; otherwise the value must be acceptable as a field
    // default.
    return initValue == null || PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(initValue);
  }

  public static boolean allowInitInConstructor(@NotNull PhpIntroduceContext introduceContext) {
    PsiElement initValue = introduceContext.getInitializeValue();
    boolean isStaticContext = PhpIntroduceFieldHandler.isStaticContext(introduceContext.getContext());

    boolean isContextConstructor = introduceContext.getContext() instanceof Method &&
                                   PhpRefactoringUtil.isConstructor((Method)introduceContext.getContext());

    // Constructor initialization is offered only outside static contexts, when the context is not
    // itself the constructor, and when the initializer contains no local variables.
    return !isStaticContext &&
           !isContextConstructor &&
           (initValue == null || !PhpRefactoringUtil.containsLocalVariables(initValue));
  }

  public static boolean allowInitInSetUp(PhpIntroduceContext introduceContext) {
    PsiElement scope = introduceContext.getScope();

    // setUp is offered only when the scope is a class that PhpUnitUtil recognizes as a test class.
    return scope instanceof PhpClass && PhpUnitUtil.isTestClass((PhpClass) scope);
  }

  @Override
  protected void adjustCaret(PsiElement elementToSelect) {
    adjustCaretForReference(elementToSelect, myEditor);
  }

  public static void adjustCaretForReference(PsiElement elementToSelect, Editor editor) {
    // For a PHP reference, the caret goes to the variable identifier part of its in-element range;
    // any other element is covered by its whole text range.
    PsiReference referenceAtCaret = (PsiReference)ObjectUtils.tryCast(elementToSelect, PhpReference.class);
    if (referenceAtCaret != null) {
      elementToSelect = referenceAtCaret.getElement();
      PhpRefactoringUtil.adjustCaretOffsetToIdentifierRange(editor, elementToSelect,
                                                            PhpRefactoringUtil.getVariableIdentifierRange(referenceAtCaret.getRangeInElement(),
                                                                                                          elementToSelect)
      );
    }
    else {
      PhpRefactoringUtil.adjustCaretOffsetToIdentifierRange(editor, elementToSelect, elementToSelect.getTextRange());
    }
  }

  @Nullable
  @Override
  protected JComponent getComponent() {
    return myPanel != null ? myPanel.getRootPanel() : null;
  }

  @Nullable
  public static PhpIntroduceFieldSettings.InitPlace getLastSelectedInitPlace(@NotNull Project project) {
    // Reads the key written by moveOffsetAfter and converts it back with InitPlace.fromString.
    return PhpIntroduceFieldSettings.InitPlace.fromString(PropertiesComponent.getInstance(project).getValue(LAST_SELECTED_INIT_PLACE));
  }

  @Override
  protected void moveOffsetAfter(boolean success) {
    // Without a panel the user had no choice, so the initialization stays where the settings put
    // it.
    if (myPanel == null) {
      return;
    }

    PhpIntroduceFieldSettings.InitPlace initPlace = myPanel.getInitPlace();
    // Rewrites only after a successful rename, and only when the panel's place differs from the
    // one used to create the field; the new place is then saved.
    if (success && initPlace != mySettings.getInitPlace()) {
      if (initPlace == PhpIntroduceFieldSettings.InitPlace.FIELD_DECLARATION) {
        putDeclarationInField();
      }
      else {
        putDeclarationInMethod(initPlace);
      }
      PropertiesComponent.getInstance(myProject).setValue(LAST_SELECTED_INIT_PLACE, initPlace.toString());
    }
  }

  private void putDeclarationInField() {
    // Locates the assignment that currently initializes the field inside the target, and the class
    // that encloses it.
    AssignmentExpression assignmentExpression = PsiTreeUtil.findChildOfType(myTarget.getElement(), AssignmentExpression.class);
    PhpClass clazz = PsiTreeUtil.getParentOfType(assignmentExpression, PhpClass.class);
    // Stops when no assignment or class is found, or when the class is no longer valid.
    if (clazz == null || !clazz.isValid()) {
      return;
    }

    PhpPsiElement createdVariable = assignmentExpression.getVariable();
    if (createdVariable != null) {
      String newFieldName = createdVariable.getName();
      // The assigned variable's name is the field name, used to find the field's own declaration
      // and its class-fields wrapper.
      Field originalField = clazz.findOwnFieldByName(newFieldName, false);
      PsiElement wrapperField = PhpPsiUtil.getParentByCondition(originalField, c -> PhpPsiUtil.isOfType(c, PhpElementTypes.CLASS_FIELDS));
      if (wrapperField != null) {
        // The wrapper is replaced by a rebuilt declaration and the statement holding the
        // assignment is deleted, so the value lives only in the declaration.
        WriteAction.run(() -> {
          wrapperField.replace(PhpIntroduceFieldHandler.getFieldDeclaration(myIntroduceContext, mySettings, true, newFieldName));
          assignmentExpression.getParent().delete();
        });
      }
    }
  }

  private void putDeclarationInMethod(PhpIntroduceFieldSettings.InitPlace initPlace) {
    // When the field was created with its value in the declaration, the target is the Field
    // itself. Otherwise the target holds an assignment inside a method.
    if (mySettings.getInitPlace() == PhpIntroduceFieldSettings.InitPlace.FIELD_DECLARATION) {
      Field field = ObjectUtils.tryCast(myTarget.getElement(), Field.class);
      if (field != null) {
        String newFieldName = field.getName();
        Statement fieldInitialization =
          PhpIntroduceFieldHandler.getFieldInitialization(myIntroduceContext, mySettings.isStatic(), newFieldName);
        // Inserts the new initialization statement into the chosen method, then replaces the
        // class-fields wrapper with a rebuilt declaration of the same name.
        WriteAction.run(() -> {
          PhpIntroduceFieldHandler.putInitStatementInMethodBlock(initPlace, fieldInitialization, myIntroduceContext,
                                                                 mySettings);
          PsiElement fieldDeclaration = PhpPsiUtil.getParentByCondition(field, c -> PhpPsiUtil.isOfType(c, PhpElementTypes.CLASS_FIELDS));
          if (fieldDeclaration != null) {
            fieldDeclaration.replace(PhpIntroduceFieldHandler.getFieldDeclaration(myIntroduceContext, mySettings, false, newFieldName));
          }
        });
      }
    }
    else {
      // Moving between method places: the chosen method gets a fresh initialization, and the
      // statement holding the old assignment is removed.
      AssignmentExpression assignmentExpression = PsiTreeUtil.findChildOfType(myTarget.getElement(), AssignmentExpression.class);
      PhpPsiElement createdVariable = assignmentExpression != null ? assignmentExpression.getVariable() : null;
      if (createdVariable != null) {
        Statement fieldInitialization =
          PhpIntroduceFieldHandler.getFieldInitialization(myIntroduceContext, mySettings.isStatic(), createdVariable.getName());
        WriteAction.run(() -> {
          PhpIntroduceFieldHandler.putInitStatementInMethodBlock(initPlace, fieldInitialization, myIntroduceContext, mySettings);
          assignmentExpression.getParent().delete();
        });
      }
    }
  }
}
