/*
 * Base dialog for PHP introduce refactorings that shows a name field with suggestions and an
 * optional replace-all-occurrences checkbox. It hands validation and the OK decision to a
 * presenter's DisplayHandler. A subclass must call setData before init, because setData creates
 * the name field that init, createNorthPanel and the focus lookup all read. Each edit of the name
 * restarts a 200 ms Swing-thread timer, so validation runs once typing pauses. Validation runs
 * again synchronously when OK is pressed.
 */
package com.jetbrains.php.refactoring.introduce;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.NameSuggestionsField;
import com.intellij.util.Alarm;
import com.jetbrains.php.PhpBundle;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public abstract class PhpIntroduceBaseDialog extends DialogWrapper implements PhpIntroduceBaseDisplay {
  protected PhpIntroduceBasePresenter.DisplayHandler myHandler;
  protected NameSuggestionsField myNameField;
  protected NameSuggestionsField.DataChanged myNameChangedListener;
  protected JCheckBox myReplaceOccurrencesCheckBox;
  protected Project myProject;
  /**
   * Runs delayed validation on the Swing thread; each new request cancels the previous ones, so
   * only the latest check runs.
   */
  private final Alarm myAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);

  public PhpIntroduceBaseDialog(Project project) {
    // The second argument is canBeParent, set to false here.
    super(project, false);

    myProject = project;
    myReplaceOccurrencesCheckBox = new JCheckBox();
    // Stays hidden unless setData reports more than one occurrence.
    myReplaceOccurrencesCheckBox.setVisible(false);
    myReplaceOccurrencesCheckBox.setFocusable(true);
  }

  /**
   * Builds a two-column grid with the label and the stretching name field on row 1 and the
   * checkbox spanning both columns on row 2. It reads myNameField, so setData must already have
   * run.
   */
  protected final JComponent createNorthPanel() {
    final JPanel panel = new JPanel(new GridBagLayout());
    final GridBagConstraints gbConstraints = new GridBagConstraints();

    gbConstraints.insets = new Insets(4, 4, 4, 4);
    gbConstraints.anchor = GridBagConstraints.WEST;
    gbConstraints.fill = GridBagConstraints.BOTH;
    gbConstraints.gridwidth = 1;
    gbConstraints.gridheight = 1;
    gbConstraints.weightx = 0;
    gbConstraints.weighty = 0;
    gbConstraints.gridx = 0;
    gbConstraints.gridy = 1;
    final JLabel namePrompt = new JLabel(RefactoringBundle.message("name.prompt"));

    namePrompt.setLabelFor(myNameField.getComponent());
    panel.add(namePrompt, gbConstraints);

    // Only the name field's column takes extra width.
    gbConstraints.weightx = 1;
    gbConstraints.gridx = 1;
    gbConstraints.gridy = 1;
    panel.add(myNameField.getComponent(), gbConstraints);

    gbConstraints.gridwidth = 2;
    gbConstraints.weightx = 0;
    gbConstraints.weighty = 0;
    gbConstraints.gridx = 0;
    gbConstraints.gridy = 2;
    panel.add(myReplaceOccurrencesCheckBox, gbConstraints);

    return panel;
  }

  public final JComponent getPreferredFocusedComponent() {
    return myNameField.getFocusableComponent();
  }

  @Override
  protected void dispose() {
    myNameField.removeDataChangedListener(myNameChangedListener);
    // Drops any pending validation request and releases the alarm.
    myAlarm.cancelAllRequests();
    Disposer.dispose(myAlarm);
    super.dispose();
  }

  @Override
  protected void init() {
    super.init();
    setTitle(getTitle());
    myNameChangedListener = new NameSuggestionsField.DataChanged() {
      public void dataChanged() {
        scheduleValidation();
      }
    };

    myNameField.addDataChangedListener(myNameChangedListener);

    // Deferred so the first validation runs after the dialog finishes initializing, and the OK
    // button and error text match the suggested name from the start.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        scheduleValidation();
      }
    });
  }

  @Override
  protected void doOKAction() {

    // Revalidates now, because a pending delayed check may not have run yet.
    if (!doValidation()) {
      return;
    }
    // BREAK closes the dialog as cancelled, RETURN keeps it open, and ALLOW closes it with OK.
    switch (myHandler.handleOKAction(this)) {
      case BREAK:
        super.doCancelAction();
        break;
      case RETURN:
        return;
      case ALLOW:
        super.doOKAction();
        break;
    }

  }

  abstract protected String getHelpId();

  protected abstract boolean isReplaceAllOccurrencesByDefault();

  public abstract String getTitle();

  private void scheduleValidation() {
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(new Runnable() {
      public void run() {
        doValidation();
      }
    }, 200, ModalityState.current());
  }

  private boolean doValidation() {
    // The handler returns a validity flag, which enables or disables OK, and a message, which is
    // shown as the error text.
    Pair<Boolean, String> validateResult = myHandler.validate(this);
    setOKActionEnabled(validateResult.getFirst().booleanValue());
    setErrorText(validateResult.getSecond());
    return validateResult.getFirst().booleanValue();
  }

  protected void setData(int expressionOccurrences, @NotNull String[] suggestedNames, @NotNull PhpIntroduceBasePresenter.DisplayHandler handler) {
    myNameField = new NameSuggestionsField(suggestedNames, myProject);
    myHandler = handler;

    // For example, 3 occurrences show the checkbox with 3 in its label, preselected by the
    // subclass default. With one occurrence it stays hidden and unselected, so
    // isReplaceAllOccurrences returns false.
    if (expressionOccurrences > 1) {
      myReplaceOccurrencesCheckBox.setVisible(true);
      myReplaceOccurrencesCheckBox.setText(PhpBundle.message("refactoring.introduce.base.dialog.replace.all.occurrences", expressionOccurrences));
      myReplaceOccurrencesCheckBox.setSelected(isReplaceAllOccurrencesByDefault());
    }
  }

  public String getName() {
    return myNameField.getEnteredName();
  }

  public boolean isReplaceAllOccurrences() {
    return myReplaceOccurrencesCheckBox.isSelected();
  }
}
