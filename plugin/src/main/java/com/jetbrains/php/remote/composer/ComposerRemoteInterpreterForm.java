/*
 * Settings form for running Composer through a remote PHP interpreter. The constructor builds the
 * layout, wires a browse button that opens a remote file browser for the Composer path, and embeds
 * an interpreter configuration form that is given this object as its config, so the chosen
 * interpreter name is kept here. reset loads a saved execution into the fields, isModified and
 * validate compare and check them, and getExecution packs the stored interpreter name and the
 * typed path into a new execution.
 */
package com.jetbrains.php.remote.composer;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.ext.CaseCollector;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.execution.ComposerExecutionProvider;
import com.jetbrains.php.config.PhpInterpreterBasedConfig;
import com.jetbrains.php.config.PhpInterpreterConfigurationForm;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpreterComboBox;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.remote.interpreter.ui.PhpRemoteInterpreterConfigurationForm;
import com.jetbrains.php.run.remote.PhpInvalidSdkTypeException;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerRemoteInterpreterForm implements ComposerExecutionProvider.Form, PhpInterpreterBasedConfig {

  private static final Logger LOG = Logger.getInstance(ComposerRemoteInterpreterForm.class);

  @NotNull
  private final Project myProject;
  /**
   * Created after the browse listener is registered; the listener only reads this field when
   * clicked, by which time the constructor has finished.
   */
  private final PhpInterpreterConfigurationForm myInterpreterConfigurationForm;

  private JPanel myMainPanel;
  private JBLabel myComposerPathLabel;
  private TextFieldWithBrowseButton myComposerPathTextField;
  private JPanel myInterpreterPanel;
  /**
   * Interpreter name held on this object through PhpInterpreterBasedConfig; the embedded form was
   * built with this object as its config.
   */
  private String myInterpreterName;

  public ComposerRemoteInterpreterForm(@NotNull Project project, @NotNull Disposable parentDisposable) {
    myProject = project;
    setupUI();

    myComposerPathTextField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The browse button does nothing unless a named, remote interpreter with remote SDK data
        // is selected; each failed check returns silently.
        final String interpreterName = myInterpreterConfigurationForm.getInterpreterName();
        if (StringUtil.isEmptyOrSpaces(interpreterName)) {
          return;
        }

        final PhpInterpretersManagerImpl interpretersManager = PhpInterpretersManagerImpl.getInstance(project);
        PhpInterpreter interpreter = interpretersManager.findInterpreter(interpreterName);
        if (interpreter == null || !interpreter.isRemote()) {
          return;
        }

        final PhpSdkAdditionalData additionalData = interpreter.getPhpSdkAdditionalData();
        if (!(additionalData instanceof PhpRemoteSdkAdditionalData)) {
          return;
        }

        final PhpRemoteSdkAdditionalData data = (PhpRemoteSdkAdditionalData)additionalData;

        // Browsing happens only when CaseCollector reports that the interpreter's remote
        // credentials can be used.
        if (CaseCollector.useRemoteCredentials(data)) {
          final String title = PhpBundle.message("php.test.framework.by.sdk.settings.remote.path.title");
          try {
            final PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
            if (remoteInterpreterManager != null) {
              // Builds a remote browser action bound to the path text field and runs it at once
              // with the same click event.
              final ActionListener action = remoteInterpreterManager.createRemoteBrowserAction(project, data, title, myComposerPathTextField.getTextField(), false);
              action.actionPerformed(e);
            }
          } catch (PhpInvalidSdkTypeException ex) {
            // A wrong SDK type is only logged as a warning; the user sees no error.
            LOG.warn(ex);
          }
        }
      }
    });

    myInterpreterConfigurationForm = new ComposerPhpRemoteInterpreterConfigurationForm(project, this);
    myInterpreterPanel.setLayout(new BorderLayout());
    myInterpreterPanel.add(myInterpreterConfigurationForm.getMainComponent(), BorderLayout.CENTER);
    // Anchors the embedded form's layout to the Composer path label.
    myInterpreterConfigurationForm.setAnchor(myComposerPathLabel);

    // Disposing the parent also disposes the embedded form.
    Disposer.register(parentDisposable, myInterpreterConfigurationForm);
  }

  @Override
  @NotNull
  public JComponent getComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified(@NotNull ComposerExecution execution) {
    // Any execution of another kind counts as modified, so switching from another Composer option
    // is always treated as a change.
    if (!(execution instanceof ComposerRemoteInterpreterExecution)) {
      return true;
    }
    if (myInterpreterConfigurationForm.isModified()) {
      return true;
    }

    // nullize maps an empty string to null, so a stored null path and an empty field compare
    // equal; for example null against "" is not a change, while "composer" against "" is.
    return !StringUtil.equals(StringUtil.nullize(((ComposerRemoteInterpreterExecution)execution).getComposerPath()),
                              StringUtil.nullize(myComposerPathTextField.getText()));
  }

  @Override
  public boolean reset(@NotNull ComposerExecution execution) {
    // The interpreter name is stored before the embedded form is reset, so it is already on this
    // object, which that form holds as its config. Returns true only when the execution is a
    // remote interpreter one.
    if (execution instanceof ComposerRemoteInterpreterExecution) {
      myInterpreterName = ((ComposerRemoteInterpreterExecution)execution).getInterpreterName();
      myInterpreterConfigurationForm.reset();
      myComposerPathTextField.setText(((ComposerRemoteInterpreterExecution)execution).getComposerPath());
      return true;
    }
    else {
      myInterpreterName = null;
      myInterpreterConfigurationForm.reset();
      // Any other execution falls back to no interpreter and the default path "composer".
      myComposerPathTextField.setText("composer");
      return false;
    }
  }

  @Override
  public void apply() {
    // Only the interpreter form needs applying; the path is read straight from the text field in
    // getExecution.
    myInterpreterConfigurationForm.apply();
  }

  @Override
  @NotNull
  public ComposerExecution getExecution() {
    // Uses the name stored on this object, not the form's current selection that validate reads.
    return new ComposerRemoteInterpreterExecution(myInterpreterName, myComposerPathTextField.getText());
  }

  @Nullable
  @Override
  public ValidationInfo validate() {
    String interpreterName = myInterpreterConfigurationForm.getInterpreterName();
    // Checks run in order: interpreter chosen, path not blank, then the project-level message; the
    // first failure is returned, and null means valid.
    if (interpreterName == null) {
      return new ValidationInfo("No interpreter is selected", myInterpreterPanel);
    }
    if (StringUtil.isEmptyOrSpaces(myComposerPathTextField.getText())) {
      return new ValidationInfo("No composer executable provided", myComposerPathTextField);
    }
    // Further checks on the chosen interpreter are delegated to the execution class; a non-null
    // message is reported against the interpreter panel.
    String msg = ComposerRemoteInterpreterExecution.getValidationMessage(myProject, interpreterName);
    if (msg != null) {
      return new ValidationInfo(msg, myInterpreterPanel);
    }
    return null;
  }

  @Nullable
  @Override
  public String getInterpreterName() {
    return myInterpreterName;
  }

  @Override
  public void setInterpreterName(@Nullable String interpreterName) {
    myInterpreterName = interpreterName;
  }

  // Builds the designer layout: interpreter panel on top, composer path row below it.
  private void setupUI() {
    JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // Spacer that fills and grows vertically in the last row, keeping the two content rows at the
    // top.
    mainPanel.add(new Spacer(), new GridConstraints(2, 1, 1, 1, 0, 2, 1, 6, null, null, null));

    TextFieldWithBrowseButton composerPathTextField = new TextFieldWithBrowseButton();
    myComposerPathTextField = composerPathTextField;
    // Row 1, column 1: the path field fills horizontally and may grow in width.
    mainPanel.add(composerPathTextField, new GridConstraints(1, 1, 1, 1, 0, 1, 6, 0, null, null, null));

    JBLabel composerPathLabel = new JBLabel();
    myComposerPathLabel = composerPathLabel;
    ((JLabel)composerPathLabel).setText("Composer executable:");
    mainPanel.add(composerPathLabel, new GridConstraints(1, 0, 1, 1, 0, 0, 0, 0, null, null, null));

    JPanel interpreterPanel = new JPanel();
    myInterpreterPanel = interpreterPanel;
    interpreterPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // Row 0 spans both columns and fills both ways; the constructor later swaps its layout to
    // BorderLayout for the embedded form.
    mainPanel.add(interpreterPanel, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null));

    ((JLabel)composerPathLabel).setLabelFor(composerPathTextField);
  }

  /**
   * Returns the same panel as getComponent.
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }

  /**
   * Remote interpreter form whose only change is the combo box used to pick the interpreter.
   */
  private static class ComposerPhpRemoteInterpreterConfigurationForm extends PhpRemoteInterpreterConfigurationForm {
    private ComposerPhpRemoteInterpreterConfigurationForm(@NotNull Project project, @NotNull PhpInterpreterBasedConfig config) {
      super(project, config);
    }

    @NotNull
    @Override
    protected PhpInterpreterComboBox createInterpreterComboBox() {
      // The combo box lists only interpreters that pass PhpRemoteSdkAdditionalData's remote SDK
      // filter.
      return new PhpInterpreterComboBox(myProject, PhpRemoteSdkAdditionalData.getRemoteSdkFilter(), false);
    }
  }
}
