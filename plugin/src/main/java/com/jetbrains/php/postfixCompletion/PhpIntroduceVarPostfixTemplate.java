/*
 * Postfix template that turns a chosen expression into a new variable, for example expr.var
 * becoming $name = expr. It selects the expression's full text range in the editor and runs the
 * PHP introduce-variable refactoring on it. In unit test mode the refactoring runs with a
 * presenter that shows nothing and supplies fixed settings, so tests get a predictable result
 * without user interaction.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateExpressionSelector;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateWithExpressionSelector;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableHandler;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariablePresenter;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableSettings;

import org.jetbrains.annotations.NotNull;

public class PhpIntroduceVarPostfixTemplate extends PostfixTemplateWithExpressionSelector {
  /**
   * Example shown to the user in the template's description.
   */
  private static final String EXAMPLE = "$name = expr";

  public PhpIntroduceVarPostfixTemplate() {
    this("var", EXAMPLE, PhpPostfixUtils.selectorAllExpressionsWithCurrentOffset());
  }

  /**
   * Lets subclasses reuse the expansion with their own key, example text and expression selector.
   */
  protected PhpIntroduceVarPostfixTemplate(@NotNull String name,
                                           @NotNull String example,
                                           @NotNull PostfixTemplateExpressionSelector selector) {
    super(null, name, example, selector, null);
  }

  @Override
  protected void expandForChooseExpression(@NotNull PsiElement context, @NotNull Editor editor) {
    var handler = getHandler();

    // The expression is not passed to the handler, only the editor, file and a null data context,
    // so the selection set here spans exactly the chosen expression.
    editor.getSelectionModel().setSelection(context.getTextRange().getStartOffset(), context.getTextRange().getEndOffset());
    handler.invoke(context.getProject(), editor, context.getContainingFile(), null);
  }

  private PhpIntroduceVariableHandler getHandler() {
    // A new handler is created on every expansion.
    return ApplicationManager.getApplication().isUnitTestMode() ? getMockHandlerForTestMode() : new PhpIntroduceVariableHandler();
  }

  /**
   * Protected so subclasses can supply different test-mode behaviour.
   */
  protected PhpIntroduceVariableHandler getMockHandlerForTestMode() {
    return new PhpIntroduceVariableHandler() {
      @Override
      protected @NotNull
      PhpIntroduceVariablePresenter getPresenter(final PhpIntroduceContext context) {

        return new PhpIntroduceVariablePresenter(null, this, context) {
          @Override
          public void show() {
          }

          @Override
          public PhpIntroduceVariableSettings getSettings() {
            return new PhpIntroduceVariableSettings() {
              @Override
              public boolean isReplaceAllOccurrences() {
                // Fixed test settings: only the chosen occurrence is replaced, nothing is
                // embedded, and the variable is always named test.
                return false;
              }

              @Override
              public boolean isEmbedVariable() {
                return false;
              }

              @Override
              public String getName() {
                return "test";
              }
            };
          }

          @Override
          public boolean isOkExit() {
            // Reports a confirmed dialog so the refactoring proceeds as if the user pressed OK.
            return true;
          }
        };
      }
    };
  }
}
