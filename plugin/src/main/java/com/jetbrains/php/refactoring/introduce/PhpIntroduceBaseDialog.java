/*
 * Base Swing dialog for an introduce refactoring, showing a name field with suggestions and an
 * optional replace-all-occurrences checkbox. setData must run before init, because init builds the
 * north panel from the name field that setData creates. Edits to the name schedule a delayed
 * validation on the Swing thread through an Alarm. On OK the dialog validates again at once and
 * then follows the DisplayHandler reaction to close, stay open or cancel. The presenter's handler
 * supplies the validation result and the OK reaction.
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
  protected NameSuggestionsField          myNameField;
  protected NameSuggestionsField.DataChanged myNameChangedListener;
  protected JCheckBox                     myReplaceOccurrencesCheckBox;

  protected Project myProject;

  /**
   * Runs validation on the Swing thread after a delay, so that a burst of edits leads to a single
   * check.
   */
  private final Alarm myAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);

  public PhpIntroduceBaseDialog(Project project) {
    super(project, false);

    myProject = project;

    // Stays hidden until setData sees more than one occurrence.
    myReplaceOccurrencesCheckBox = new JCheckBox();
    myReplaceOccurrencesCheckBox.setVisible(false);
    myReplaceOccurrencesCheckBox.setFocusable(true);
  }

  /**
   * Row 1 holds the label and the name field, and only the field takes extra width (weightx 1).
   * Row 2 holds the checkbox across both columns.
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
    myAlarm.cancelAllRequests();
    Disposer.dispose(myAlarm);
    super.dispose();
  }

  @Override
  protected void init() {
    // super.init builds the panels, which read myNameField, so setData must already have run.
    super.init();
    setTitle(getTitle());

    myNameChangedListener = new NameSuggestionsField.DataChanged() {
      public void dataChanged() {
        scheduleValidation();
      }
    };

    myNameField.addDataChangedListener(myNameChangedListener);

    // Deferred so the first check runs after the dialog is built, setting the OK button and error
    // text from the start.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        scheduleValidation();
      }
    });
  }

  @Override
  protected void doOKAction() {
    // Validates right away, because a scheduled check may still be waiting out its 200 ms delay.
    if (!doValidation()) {
      return;
    }

    switch (myHandler.handleOKAction(this)) {
      case ALLOW:
        super.doOKAction();
        break;
      case RETURN:
        return;
      case BREAK:
        super.doCancelAction();
        break;
    }
  }

  @Override
  protected abstract String getHelpId();

  protected abstract boolean isReplaceAllOccurrencesByDefault();

  public abstract String getTitle();

  /**
   * Each edit cancels the pending request, so only the last edit within 200 ms triggers
   * validation. Typing five characters quickly leads to one check.
   */
  protected void scheduleValidation() {
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(new Runnable() {
      public void run() {
        doValidation();
      }
    }, 200, ModalityState.current());
  }

  /**
   * Both the OK button state and the error text come from the handler, and a null text clears the
   * error.
   */
  private boolean doValidation() {
    final Pair<Boolean, String> validateResult = myHandler.validate(this);

    setOKActionEnabled(validateResult.getFirst());
    setErrorText(validateResult.getSecond());

    return validateResult.getFirst();
  }

  /**
   * With 3 occurrences the checkbox is shown with that count, and its default selection comes from
   * the subclass. With 1 it stays hidden and unselected.
   */
  protected void setData(int expressionOccurrences, @NotNull String[] suggestedNames, @NotNull PhpIntroduceBasePresenter.DisplayHandler handler) {
    myNameField = new NameSuggestionsField(suggestedNames, myProject);
    myHandler = handler;

    if (expressionOccurrences > 1) {
      myReplaceOccurrencesCheckBox.setVisible(true);
      myReplaceOccurrencesCheckBox.setText(PhpBundle.message("refactoring.introduce.base.dialog.replace.all.occurrences", expressionOccurrences));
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
