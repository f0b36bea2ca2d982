/*
 * Runs the in-place rename of a constant extracted at file level, then applies the choices made in
 * an optional side panel. The constructor builds the panel only when
 * PhpConstantInFileIntroducePanel.canBeShown accepts the context. After a successful rename,
 * moveOffsetAfter reads the panel, resolves the constant under the caret and finds its enclosing
 * declaration. It then either reverts the introduction and restarts it as a class constant, or
 * rewrites the declaration in the other syntax.
 */
package com.jetbrains.php.refactoring.introduce.inplace;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.introduceConstant.PhpIntroduceConstantHandler;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public class PhpInplaceConstantInFileIntroducer extends PhpInplaceVariableIntroducer {
  /**
   * Project property key under which the chosen define-syntax boolean is stored; it is written
   * after a syntax switch.
   */
  private static final String LAST_SELECTED_VISIBILITY = PhpInplaceConstantInFileIntroducer.class.getName() + ".lastSelectedSyntax";

  @Nullable
  private final PhpConstantInFileIntroducePanel myPanel;
  /**
   * Syntax the declaration was created with; it is compared with the panel's choice after the
   * rename to decide whether a rewrite is needed.
   */
  private final boolean myDefineSyntax;
  private final PhpIntroduceContext myContext;

  public PhpInplaceConstantInFileIntroducer(PhpIntroduceContext context, PsiNamedElement elementToRename, boolean defineSyntax) {
    super(elementToRename, context, PhpBundle.message("refactoring.extract.constant.name"));
    myContext = context;

    // With no panel, getComponent returns null and moveOffsetAfter does nothing.
    myPanel = PhpConstantInFileIntroducePanel.canBeShown(context)
              ? new PhpConstantInFileIntroducePanel(myProject, defineSyntax)
              : null;
    myDefineSyntax = defineSyntax;
  }

  @Nullable
  @Override
  protected JComponent getComponent() {
    return myPanel != null ? myPanel.getRootPanel() : null;
  }

  @Override
  protected void adjustCaret(PsiElement elementToSelect) {
    // do nothing, just need to override for constants extracted to file
  }

  @Override
  protected void moveOffsetAfter(boolean success) {
    if (success && myPanel != null) {
      boolean defineSyntax = myPanel.isDefineSyntax();
      PhpReference ref = PhpConstantInplaceIntroduceFacade.getConstantReferenceAtCaret(myContext, false);
      PhpNamedElement constant = ObjectUtils.tryCast(ref != null ? ref.resolve() : null, PhpNamedElement.class);
      // With define syntax the constant sits inside a statement, otherwise inside a constants
      // list; that wrapper is what gets reverted or replaced.
      PsiElement constantWrapper =
        PhpPsiUtil.getParentByCondition(constant, c -> PhpPsiUtil.isOfType(c, myDefineSyntax ? PhpElementTypes.STATEMENT : PhpElementTypes.CONSTANTS));

      // If the reference does not resolve or no wrapper encloses the constant, the panel's choices
      // are dropped.
      if (constantWrapper == null) {
        return;
      }

      // Moving wins over a syntax change. The file constant is undone, and the original expression
      // range goes to the class-constant introducer, which restarts with a dialog and public
      // access.
      if (myPanel.moveToAnotherClass()) {
        TextRange expressionRange =
          PhpInplaceConstantInClassIntroducer.revertIntroducingAndGetOriginalExpressionRange(ref, constant, constantWrapper, myContext);
        if (expressionRange != null) {
          PhpInplaceConstantInClassIntroducer
            .restartIntroducingWithDialogForMove(PhpModifier.Access.PUBLIC, constant.getName(), expressionRange, false, myEditor, myContext);
        }
      }
      else if (defineSyntax != myDefineSyntax) {
        // Rebuilds the declaration in the newly chosen syntax under the same name and swaps it in,
        // inside a write action because it edits PSI. The choice is then saved as the project
        // default.
        WriteAction.run(() -> {
          PhpIntroduceConstantHandler generator = new PhpIntroduceConstantHandler();
          PsiElement newWrapper = generator.createFileConstantDeclaration(myContext, defineSyntax, constant.getName());
          constantWrapper.replace(newWrapper);
        });
        PropertiesComponent.getInstance(myProject).setValue(LAST_SELECTED_VISIBILITY, defineSyntax);
      }
    }
  }
}
