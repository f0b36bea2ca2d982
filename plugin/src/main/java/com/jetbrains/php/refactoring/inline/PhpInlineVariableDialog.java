/*
 * Dialog for Inline Variable started on one reference. It shows how many uses the variable has and
 * offers inlining all of them or only this one. The stored choice from the PHP refactoring
 * settings is preselected, and the user's choice is written back on OK.
 */
package com.jetbrains.php.refactoring.inline;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.intellij.refactoring.inline.InlineOptionsDialog;

/**
 * Asks, when Inline Variable starts from one use of the variable, whether to inline all its uses
 * and drop the assignment or only this use; the last choice is remembered.
 */
public class PhpInlineVariableDialog extends InlineOptionsDialog {
  private final Variable myVariable;
  private final int myOccurrencesCount;
  private final boolean myInlineThis;

  public PhpInlineVariableDialog(Project project, Variable variable, int occurrencesCount) {
    super(project, true, variable);
    myVariable = variable;
    myOccurrencesCount = occurrencesCount;
    // This is set before init(), which builds the panel, so the dialog starts out knowing it was
    // invoked on a reference.
    myInvokedOnReference = true;
    // The remembered choice is also read before init(), because isInlineThis() supplies the
    // initial selection while the panel is built.
    myInlineThis = PhpRefactoringSettings.getInstance().INLINE_LOCAL_THIS;
    setTitle(PhpBundle.message("dialog.title.inline.variable"));
    init();
  }

  @Override
  protected String getNameLabelText() {
    // For a variable x with one occurrence this gives "Variable $x has 1 use"; with three it gives
    // "Variable $x has 3 uses".
    return "Variable $" + myVariable.getName() + " has " + myOccurrencesCount + (myOccurrencesCount == 1 ? " use" : " uses");
  }

  @Override
  protected String getBorderTitle() {
    return "Inline";
  }

  @Override
  protected String getInlineAllText() {
    return "Inline all uses and remove the assignment";
  }

  @Override
  protected String getInlineThisText() {
    return "Inline this use only and keep the variable";
  }

  @Override
  public boolean isInlineThis() {
    return myInlineThis;
  }

  @Override
  protected void doAction() {
    // This saves the option selected now, not the preselected one, so the next Inline Variable
    // dialog opens with the same choice.
    PhpRefactoringSettings.getInstance().INLINE_LOCAL_THIS = isInlineThisOnly();
    close(OK_EXIT_CODE);
  }
}
