/*
 * Runs the in-place rename of a newly introduced class constant and, when the rename succeeds,
 * applies the choices made in the side panel. It finds the constant by resolving the reference at
 * the caret. If the panel asks to move the constant to another class, it puts the original
 * expression back at every reference, deletes the declaration, selects the restored range and
 * reopens the dialog-based constant introduction with the same name, access and occurrence choice.
 * If only the visibility changed, it rebuilds the declaration with the new access and stores that
 * choice in the project's properties.
 */
package com.jetbrains.php.refactoring.introduce.inplace;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.introduceConstant.PhpIntroduceConstantHandler;
import com.jetbrains.php.refactoring.introduce.introduceConstant.PhpIntroduceConstantPresenter;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInplaceConstantInClassIntroducer extends PhpInplaceVariableIntroducer {
  /**
   * Property key under which the chosen visibility is saved as access.toString(), or as "" when
   * the access is null.
   */
  private static final String LAST_SELECTED_VISIBILITY =   PhpInplaceConstantInClassIntroducer.class.getName() + ".lastSelectedVisibility";

  private final PhpIntroduceContext myContext;
  private final boolean myReplaceAllOccurrences;
  private final PhpConstantInClassIntroducePanel myPanel;
  /**
   * The access the constant was created with; the panel's choice is compared against it to decide
   * whether the declaration must be rebuilt.
   */
  private final PhpModifier.Access myAccess;

  public PhpInplaceConstantInClassIntroducer(PhpIntroduceContext context, PsiNamedElement variable, PhpModifier.Access access, boolean replaceAllOccurrences) {
    super(variable, context, PhpBundle.message("refactoring.extract.constant.name"));
    myContext = context;
    myReplaceAllOccurrences = replaceAllOccurrences;
    Project project = context.getProject();
    myAccess = access;
    myPanel = new PhpConstantInClassIntroducePanel(project, myAccess);
  }

  @Override
  protected void adjustCaret(PsiElement elementToSelect) {
    // When the caret sits inside a class constant reference, the caret is adjusted against that
    // reference's element rather than against elementToSelect.
    ClassConstantReference classConstantReference = PsiTreeUtil.getParentOfType(myContext.getFile().findElementAt(myEditor.getCaretModel().getOffset()),
      ClassConstantReference.class);
    PhpInplaceFieldIntroducer.adjustCaretForReference(classConstantReference != null ? classConstantReference.getElement() : elementToSelect, myEditor);
  }

  @Nullable
  @Override
  protected JComponent getComponent() {
    return myPanel != null ? myPanel.getRootPanel() : null;
  }

  @Override
  protected void moveOffsetAfter(boolean success) {
    // A cancelled rename leaves the constant exactly as introduced.
    if (!success) return;

    PhpModifier.Access access = myPanel.getAccess();
    PhpReference referenceAtCaret = PhpConstantInplaceIntroduceFacade.getConstantReferenceAtCaret(myContext, true);
    PhpNamedElement introducedConstant = ObjectUtils.tryCast(referenceAtCaret != null ? referenceAtCaret.resolve() : null,
                                                             PhpNamedElement.class);
    // The enclosing CLASS_CONSTANTS element is the whole declaration that is later replaced or
    // deleted; when none is found, nothing further is done.
    PsiElement introducedConstantWrapper = PhpPsiUtil.getParentByCondition(introducedConstant, element -> PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_CONSTANTS));
    if(introducedConstantWrapper != null) {
      // The name is read before any revert, because the revert deletes the declaration.
      String constantName = introducedConstant.getName();
      if (myPanel.moveToAnotherClass()) {
        TextRange originalExpressionRange = revertIntroducingAndGetOriginalExpressionRange(referenceAtCaret, introducedConstant, introducedConstantWrapper, myContext);
        if (originalExpressionRange != null) {
          restartIntroducingWithDialogForMove(access, constantName, originalExpressionRange, myReplaceAllOccurrences, myEditor, myContext);
        }
      }
      else if(access != myAccess) {
        // Replaces the whole declaration with a newly built one that has the same name and the
        // newly chosen access.
        WriteAction.run(() -> introducedConstantWrapper.replace(new PhpIntroduceConstantHandler().createClassConstantDeclaration(myContext, access, constantName)));
        PropertiesComponent.getInstance(myProject).setValue(LAST_SELECTED_VISIBILITY, access != null ? access.toString() : "");
      }
    }
  }

  /**
   * Selects the restored expression and reruns constant introduction through the dialog, with a
   * handler subclass whose presenter comes pre-filled with the name, access and occurrence choice,
   * and with moving to a class on by default. If no context is found, no dialog opens.
   */
  public static void restartIntroducingWithDialogForMove(final PhpModifier.Access access,
                                                         final String constantName,
                                                         TextRange originalExpressionRange,
                                                         boolean occurrences,
                                                         Editor editor,
                                                         PhpIntroduceContext introduceContext) {
    PhpIntroduceConstantHandler constantHandler = new PhpIntroduceConstantHandler() {
      @NotNull
      @Override
      protected PhpIntroduceConstantPresenter getPresenter(PhpIntroduceContext introduceContext) {
        PhpIntroduceConstantPresenter presenter = super.getPresenter(introduceContext);
        presenter.setSuggestedNames(constantName);
        presenter.setAccess(access);
        presenter.getSettings().setAllOccurrencesByDefault(occurrences);
        presenter.setMoveToClassByDefault(true);
        return presenter;
      }
    };

    // The selection is set before findContext so that the handler, which receives the editor,
    // works on the restored expression.
    editor.getSelectionModel().setSelection(originalExpressionRange.getStartOffset(), originalExpressionRange.getEndOffset());
    PhpIntroduceContext mirrorContext = findContext(constantHandler, editor, introduceContext);
    if (mirrorContext != null) {
      constantHandler.performIntroduceWithDialog(mirrorContext);
    }
  }

  private static PhpIntroduceContext findContext(PhpIntroduceConstantHandler constantHandler, Editor editor, PhpIntroduceContext introduceContext) {
    PhpIntroduceContext mirrorContext;
    try {
      mirrorContext = constantHandler.findIntroduceContext(editor, introduceContext.getFile());
    }
    catch (PhpIntroduceBaseHandler.RefactoringErrorException e) {
      mirrorContext = null;
    }
    return mirrorContext;
  }

  /**
   * Replaces every reference to the constant with a copy of the original expression, which is
   * parsed from the physical element's text as the same element class, and then deletes the
   * declaration. Only the reference that was at the caret is tracked, through a RangeMarker, so
   * its range stays correct while later replacements and the deletion shift the offsets. Returns
   * null when the copy cannot be built or that reference is not among the search results.
   */
  @Nullable
  public static TextRange revertIntroducingAndGetOriginalExpressionRange(PhpReference referenceAtOffsetAfterIntroducing, PhpNamedElement introducedConstant,
                                                                         PsiElement introducedConstantWrapper, PhpIntroduceContext context) {
    PsiElement originalElementCopy = PhpPsiElementFactory.createFromText(context.getProject(),
                                                                         context.getPhysicalElement().getClass(),
                                                                         context.getPhysicalElement().getText());
    if(originalElementCopy == null) return null;
    return WriteAction.compute(() -> {
      // A one-element array lets the lambda assign the marker.
      RangeMarker[] originalExpressionMarker = new RangeMarker[]{null};
      try {
        ReferencesSearch.search(introducedConstant).forEach(r -> {
          boolean referenceWasOriginalExpression = referenceAtOffsetAfterIntroducing.getElement() == r.getElement();
          PsiElement revertedReference = r.getElement().replace(originalElementCopy);
          // Only the first replacement that matches the caret reference is tracked.
          if (originalExpressionMarker[0] == null && referenceWasOriginalExpression) {
            originalExpressionMarker[0] = context.getEditor().getDocument().createRangeMarker(revertedReference.getTextRange());
          }
        });
        // The declaration is deleted only after all its references have been replaced.
        introducedConstantWrapper.delete();
        return originalExpressionMarker[0] != null ? TextRange.create(originalExpressionMarker[0]) : null;
      }
      finally {
        // The marker is disposed once its range has been copied into a TextRange, including when
        // an exception is thrown.
        if (originalExpressionMarker[0] != null) originalExpressionMarker[0].dispose();
      }
    });
  }
}
