/*
 * Base modal dialog for PHP introduce refactorings, showing a name field with suggestions and an
 * optional replace-all-occurrences checkbox. Subclasses must call setData before init, because
 * init and the north panel both use the name field that setData creates. Every edit to the name
 * schedules a debounced validation through a Swing-thread alarm. The presenter's DisplayHandler
 * decides validity and what OK does.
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
  protected NameSuggestionsField myNameField;
  protected NameSuggestionsField.DataChanged myNameChangedListener;
  protected JCheckBox myReplaceOccurrencesCheckBox;
  protected Project myProject;
  /**
   * Runs on the Swing thread, so validation can update the OK button and error text directly.
   */
  private final Alarm myAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);
  protected PhpIntroduceBasePresenter.DisplayHandler myHandler;

  public PhpIntroduceBaseDialog(Project project) {
    super(project, false);

    myProject = project;

    // Checkbox for "Replace all occurrences"
    myReplaceOccurrencesCheckBox = new JCheckBox();
    // Stays hidden unless setData reports more than one occurrence.
    myReplaceOccurrencesCheckBox.setVisible(false);
    myReplaceOccurrencesCheckBox.setFocusable(true);
  }

  /**
   * Lays out row 1 as the label in column 0 and the name field in column 1, where only the field
   * takes extra width. Row 2 holds the checkbox spanning both columns.
   */
  protected final JComponent createNorthPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gbConstraints = new GridBagConstraints();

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
    // The listener and pending alarm requests are removed before the dialog is torn down, so no
    // validation runs against a disposed dialog.
    myNameField.removeDataChangedListener(myNameChangedListener);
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
        // Each change restarts the 200 ms timer, so typing validates once after a pause rather
        // than per keystroke.
        scheduleValidation();
      }
    };
    myNameField.addDataChangedListener(myNameChangedListener);

    // Deferred until after the dialog is built, so the first validation sets the OK state and
    // error text for the initial suggestion.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        scheduleValidation();
      }
    });
  }

  @Override
  protected void doOKAction() {
    // Validates synchronously, since a pending debounced check may not have run yet.
    if (!doValidation()) return;

    switch (myHandler.handleOKAction(this)) {
      // ALLOW closes the dialog with OK, BREAK closes it as cancelled, and RETURN keeps it open.
      case ALLOW:
        super.doOKAction();
        break;
      case BREAK:
        super.doCancelAction();
        break;
      case RETURN:
        return;
    }
  }

  @Override
  protected abstract String getHelpId();

  protected abstract boolean isReplaceAllOccurrencesByDefault();

  @Override
  public abstract String getTitle();

  /**
   * Cancelling first leaves at most one pending request, which runs 200 ms after the latest call
   * in the current modality.
   */
  private void scheduleValidation() {
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(new Runnable() {
      @Override
      public void run() {
        doValidation();
      }
    }, 200, ModalityState.current());
  }

  private boolean doValidation() {
    // The first value enables or disables OK and is also returned, and the second is shown as the
    // error text.
    Pair<Boolean, String> validateResult = myHandler.validate(this);

    setOKActionEnabled(validateResult.getFirst());
    setErrorText(validateResult.getSecond());

    return validateResult.getFirst();
  }

  protected void setData(int expressionOccurrences,
                         @NotNull String[] suggestedNames,
                         @NotNull PhpIntroduceBasePresenter.DisplayHandler handler) {
    // Creates the name field, so this must precede init, createNorthPanel and any getName call.
    myNameField = new NameSuggestionsField(suggestedNames, myProject);

    myHandler = handler;

    // Occurrences
    if (expressionOccurrences > 1) {
      myReplaceOccurrencesCheckBox.setVisible(true);

      myReplaceOccurrencesCheckBox.setText(PhpBundle.message("refactoring.introduce.base.dialog.replace.all.occurrences",
                                                             expressionOccurrences));

      myReplaceOccurrencesCheckBox.setSelected(isReplaceAllOccurrencesByDefault());
    }
  }

  @Override
  public String getName() {
    return myNameField.getEnteredName();
  }

  @Override
  public boolean isReplaceAllOccurrences() {
    return myReplaceOccurrencesCheckBox.isSelected();
  }
}
