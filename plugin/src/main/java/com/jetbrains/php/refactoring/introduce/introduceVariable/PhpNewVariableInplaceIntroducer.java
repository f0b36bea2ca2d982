/*
 * Does the introduce-variable refactoring at once, then starts an in-place rename template on the
 * new variable so the user can edit its name in the editor. createFieldToStartTemplateOn runs the
 * handler in a write action, finds the variable on the left of the inserted assignment and stores
 * it. getVariable and getCaretOffset later read that stored variable. Rename ranges, highlights
 * and the caret are shifted past the leading '$'. Because the code is already inserted,
 * performIntroduce, settings saving and state restoring do nothing.
 */
package com.jetbrains.php.refactoring.introduce.introduceVariable;

import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.introduce.inplace.AbstractInplaceIntroducer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.inplace.PhpVariableInplaceIntroduceFacade;

import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNewVariableInplaceIntroducer extends AbstractInplaceIntroducer<Variable, PsiElement> {
  /**
   * Width of the '$' before a PHP variable name, added to offsets so editing starts at the
   * identifier itself.
   */
  private static final int DOLLAR_PREFIX_LEN = 1;

  private final PhpIntroduceVariableHandler myIntroduceHandler;
  private final PhpIntroduceContext myContext;
  private final PhpIntroduceVariableSettings mySettings;
  private Variable myIntroducedVariable;

  public PhpNewVariableInplaceIntroducer(@NotNull final PhpIntroduceVariableHandler handler,
                                         @NotNull final PhpIntroduceContext context,
                                         @NotNull final PhpIntroduceVariableSettings settings) {
    // The physical element is the expression, no local variable is given, and the occurrences
    // include the logical element.
    super(context.getProject(), context.getEditor(), context.getPhysicalElement(), null, context.getOccurrencesWithLogicalElement(),
          handler.getRefactoringName(), PhpFileType.INSTANCE);
    myIntroduceHandler = handler;
    myContext = context;
    mySettings = settings;
  }

  protected String getActionName() {
    return myTitle;
  }

  @Nullable
  @Override
  protected Variable createFieldToStartTemplateOn(final boolean replaceAll, final String @NotNull [] names) {
    final SmartPsiElementPointer<PsiElement> introducedElement =
      WriteAction.compute((ThrowableComputable<SmartPsiElementPointer<PsiElement>, IncorrectOperationException>)() -> {
        final PsiElement element = myIntroduceHandler.doRefactoring(myContext, mySettings);
        if (element == null) return null;

        return SmartPointerManager.createPointer(element);
      });
    if (introducedElement == null) {
      return null;
    }
    final AssignmentExpression assignment =
      PsiTreeUtil.getChildOfType(introducedElement.getElement(), AssignmentExpression.class);
    if (assignment == null) return null;

    final Variable variable = ObjectUtils.tryCast(assignment.getVariable(), Variable.class);
    // The assignment's target is expected to be a Variable.
    assert variable != null;
    // getCaretOffset and getVariable read this field, so they depend on this method having run
    // successfully first.
    myIntroducedVariable = variable;

    return variable;
  }

  @NotNull
  @Override
  protected TextRange getRangeToRename(@NotNull final PsiElement element) {
    final TextRange varIdentifierRange =
      PhpRefactoringUtil.getVariableIdentifierRange(new TextRange(0, element.getTextLength()), element);
    return varIdentifierRange;
  }

  @NotNull
  @Override
  protected TextRange getRangeToRename(@NotNull final PsiReference reference) {
    return PhpRefactoringUtil.getVariableIdentifierRange(reference.getRangeInElement(), reference.getElement());
  }

  @Override
  protected int adjustHighlightsStartOffset(final int startOffset) {
    // Example: a highlight starting at offset 10 (the '$') moves to 11, the first letter of the
    // name.
    return startOffset + DOLLAR_PREFIX_LEN;
  }

  @Override
  protected String @NotNull [] suggestNames(final boolean replaceAll, @Nullable final Variable variable) {
    // Names come from the context and the elements the facade reports as occupied; the method's
    // own arguments are not used.
    return new PhpIntroduceVariableNameSuggestionProvider(myContext, PhpVariableInplaceIntroduceFacade.getOccupiedElements(myContext)).getSuggestedNames();
  }

  @Override
  protected void addReferenceAtCaret(final Collection<PsiReference> refs) {
  }

  @Override
  protected void collectAdditionalElementsToRename(@NotNull final List<Pair<PsiElement, TextRange>> stringUsages) {

  }

  @Override
  protected void performIntroduce() {
    // do nothing, we've already introduced var
  }

  @Override
  public boolean isReplaceAllOccurrences() {
    // Replace-all is fixed by the settings given at construction; the setter below ignores
    // changes.
    return mySettings.isReplaceAllOccurrences();
  }

  @Override
  public void setReplaceAllOccurrences(final boolean allOccurrences) {
  }

  @Nullable
  @Override
  protected JComponent getComponent() {
    // No extra options panel is shown during the in-place edit.
    return null;
  }

  @Override
  protected void saveSettings(@NotNull final Variable variable) {

  }

  @Override
  protected int getCaretOffset() {
    // Puts the caret just after the '$' of the introduced variable.
    return myIntroducedVariable.getTextOffset() + DOLLAR_PREFIX_LEN;
  }

  @Nullable
  @Override
  protected Variable getVariable() {
    return myIntroducedVariable;
  }

  @Nullable
  @Override
  protected PsiElement checkLocalScope() {
    // The rename scope is the whole file that contains the element being renamed.
    return myElementToRename.getContainingFile();
  }

  @Override
  protected void restoreState(@NotNull final Variable psiField) {

  }

  @Override
  public PsiElement restoreExpression(@NotNull final PsiFile containingFile,
                                      @NotNull final Variable variable,
                                      @NotNull final RangeMarker marker,
                                      @Nullable final String exprText) {
    // Returns null, so no expression is restored.
    return null;
  }
}
