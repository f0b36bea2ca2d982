/*
 * Lets the user choose between a global 'composer' executable and a local composer.phar run by a
 * PHP interpreter, optionally downloaded. setupUI builds the two mutually exclusive radio sections
 * by hand; choosing one enables its panel and disables the other. reset and resetOrGuessDefaults
 * load ComposerDataService's ExecutionData into the fields, isModified compares the fields against
 * it, apply writes them out, and validate checks only the fields of the active mode.
 * myInterpreterName holds the interpreter name seen at the last reset or apply, which isModified
 * compares against. A form built invisible only builds and hides its panel.
 */
package com.jetbrains.php.composer;

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;

import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerExecutionForm {
  private JPanel myMainPanel;
  private JPanel myLocalInstallationPanel;
  private JBRadioButton myLocalRadioButton;
  private ComposerPhpInterpretersCombo myPhpInterpreterComboBox;
  private TextFieldWithBrowseButton myPathTextField;
  private JBCheckBox myDownloadCheckBox;
  private JPanel myGlobalInstallationPanel;
  private JBRadioButton myGlobalRadioButton;
  private TextFieldWithBrowseButton myExecutableTextField;

  private final Project myProject;
  private final boolean isVisible;
  private final boolean isShowDownloadOption;
  /**
   * Interpreter name as of the last reset or apply; null in global mode. The combo box's
   * isModified compares against it.
   */
  private String myInterpreterName;

  public ComposerExecutionForm(Project project, @Nullable final Runnable validationListener, boolean visible, boolean showDownloadOption) {
    myProject = project;
    isVisible = visible;
    isShowDownloadOption = showDownloadOption;
    // A hidden form still builds its components, so getMainPanel returns a real panel, but no
    // listeners are attached.
    if (!isVisible) {
      setupUI();
      myMainPanel.setVisible(false);
      return;
    }

    setupUI();
    // Hiding the option also unchecks the box, so isDownloadPhar returns false and validate always
    // checks the phar path in local mode.
    if (!isShowDownloadOption) {
      myDownloadCheckBox.setVisible(false);
      myDownloadCheckBox.setSelected(false);
    }

    myPathTextField.addActionListener(ComposerUtils.createPharBrowserListener(myPathTextField, myMainPanel));

    myExecutableTextField.addActionListener(new ComponentWithBrowseButton.BrowseFolderActionListener<JTextField>(PhpBundle.message("framework.composer.path.dialog.path.to.composer"),
                                                                                                                 PhpBundle.message("framework.composer.path.dialog.specify.composer.executable"),
                                                                                                                 myExecutableTextField,
                                                                                                                 null,
                                                                                                                 FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor(),
                                                                                                                 TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT) {
      @Override
      @Nullable
      protected VirtualFile getInitialFile() {
        final String text = myExecutableTextField.getText();
        // With an empty field on systems other than Windows, the file chooser starts at
        // /usr/local/bin/composer when that file exists; otherwise the default start is used.
        if (!SystemInfo.isWindows && StringUtil.isEmpty(text)) {
          final VirtualFile defaultPath = LocalFileSystem.getInstance().findFileByPath("/usr/local/bin/composer");
          if (defaultPath != null) {
            return defaultPath;
          }
        }
        return super.getInitialFile();
      }
    });
    // Checking download disables and clears the phar path field, since no local path is needed;
    // unchecking enables it again. This runs only on action events, so a programmatic setSelected
    // does not trigger it.
    myDownloadCheckBox.addActionListener(e -> {
      boolean enableBrowse = !myDownloadCheckBox.isSelected();
      myPathTextField.setEnabled(enableBrowse);
      if (!enableBrowse) {
        myPathTextField.setText("");
      }
    });

    myGlobalRadioButton.addActionListener(e -> selectGlobalInstallation(true));
    myLocalRadioButton.addActionListener(e -> selectGlobalInstallation(false));

    // These listeners cover the combo box, both text fields and the download box; the radio
    // buttons get data listeners only through addDataListener.
    if (validationListener != null) {
      myPhpInterpreterComboBox.getComboBox().addActionListener(e -> validationListener.run());
      final DocumentAdapter documentAdapter = new DocumentAdapter() {
        @Override
        protected void textChanged(DocumentEvent e) {
          validationListener.run();
        }
      };
      myPathTextField.getTextField().getDocument().addDocumentListener(documentAdapter);
      myExecutableTextField.getTextField().getDocument().addDocumentListener(documentAdapter);
      myDownloadCheckBox.addActionListener(e -> validationListener.run());
    }
  }

  /**
   * Enables the chosen section's panel with all its children and disables the other one.
   */
  private void selectGlobalInstallation(boolean global) {
    UIUtil.setEnabled(myGlobalInstallationPanel, global, true, true);
    UIUtil.setEnabled(myLocalInstallationPanel, !global, true, true);
    // Both radio buttons sit inside the panels just toggled, so they are enabled again; otherwise
    // the user could not switch back.
    myGlobalRadioButton.setEnabled(true);
    myLocalRadioButton.setEnabled(true);
  }

  /**
   * Runs before the layout is built because the interpreter combo box needs the project.
   */
  private void createUIComponents() {
    myPhpInterpreterComboBox = new ComposerPhpInterpretersCombo(myProject);
  }

  public JPanel getMainPanel() {
    return myMainPanel;
  }

  /**
   * Registers the listener on every input of both modes; each call adds a new set of listeners.
   */
  public void addDataListener(final Runnable listener) {
    if (!isVisible) {
      return;
    }
    final ActionListener actionListener = e -> listener.run();
    myGlobalRadioButton.addActionListener(actionListener);
    myLocalRadioButton.addActionListener(actionListener);
    myPhpInterpreterComboBox.getComboBox().addActionListener(actionListener);
    final DocumentAdapter documentAdapter = new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        listener.run();
      }
    };
    myPathTextField.getTextField().getDocument().addDocumentListener(documentAdapter);
    myDownloadCheckBox.addActionListener(e -> listener.run());
    myExecutableTextField.getTextField().getDocument().addDocumentListener(documentAdapter);
  }

  public boolean isModified(ComposerDataService composerDataService) {
    if (!isVisible) {
      return false;
    }
    final ComposerDataService.ExecutionData executionData = composerDataService.getComposerExecutionData();
    // A change of mode counts as modified before any field is compared.
    if (myGlobalRadioButton.isSelected() != executionData.useExecutable()) {
      return true;
    }
    if (myGlobalRadioButton.isSelected()) {
      // nullize treats empty text as null, so a stored null path against an empty field counts as
      // unchanged.
      if (!StringUtil.equals(StringUtil.nullize(executionData.executablePath), StringUtil.nullize(myExecutableTextField.getText()))) return true;
    }
    else {
      // In local mode the interpreter, the phar path and the download flag are compared; the
      // executable field is ignored.
      if (myPhpInterpreterComboBox.isModified(myInterpreterName)) return true;
      if (!StringUtil.equals(StringUtil.nullize(executionData.pharPath), StringUtil.nullize(myPathTextField.getText()))) return true;
      if (myDownloadCheckBox.isSelected() != composerDataService.shouldDownload()) return true;
    }
    return false;
  }

  public void apply(ComposerDataService composerDataService) {
    if (!isVisible) {
      return;
    }
    // The name is captured before writing, so a later isModified compares against the value just
    // applied.
    myInterpreterName = myPhpInterpreterComboBox.getSelectedItemName();
    composerDataService.setExecutionData(getExecutionData());
    composerDataService.setShouldDownloadPhar(myDownloadCheckBox.isSelected());
  }

  @NotNull
  public ComposerDataService.ExecutionData getExecutionData() {
    // Every field and the mode flag are passed, whatever mode is selected.
    final ComposerDataService.ExecutionData executionData = ComposerDataService
      .constructExecutionData(myGlobalRadioButton.isSelected(), myExecutableTextField.getText(), myPhpInterpreterComboBox.getInterpreterId(),
                              myPathTextField.getText());
    return executionData;
  }

  public void reset(ComposerDataService composerDataService) {
    if (!isVisible) {
      return;
    }
    // The download box is cleared here because the private reset never touches it.
    myDownloadCheckBox.setSelected(false);
    final ComposerDataService.ExecutionData executionData = composerDataService.getComposerExecutionData();
    reset(executionData);
  }

  private void reset(ComposerDataService.ExecutionData executionData) {
    // Global mode clears the local fields and the interpreter snapshot; local mode loads the
    // interpreter and phar path.
    if (executionData.useExecutable()) {
      myGlobalRadioButton.setSelected(true);
      selectGlobalInstallation(true);
      myPhpInterpreterComboBox.reset(null);
      myInterpreterName = null;
      myPathTextField.setText(null);
      myExecutableTextField.setText(executionData.executablePath);
    }
    else {
      myLocalRadioButton.setSelected(true);
      selectGlobalInstallation(false);
      myPhpInterpreterComboBox.setInterpreterId(executionData.interpreterId);
      // The snapshot is taken from the combo box after the id is set, so it holds the name the
      // combo box resolved.
      myInterpreterName = myPhpInterpreterComboBox.getSelectedItemName();
      // notNullize turns a missing phar path into an empty field.
      myPathTextField.setText(StringUtil.notNullize(executionData.pharPath));
      // Local mode still fills the executable field with the plain command name, so it is ready if
      // the user switches to global.
      myExecutableTextField.setText("composer");
    }
  }

  public void resetOrGuessDefaults(ComposerDataService composerDataService) {
    if (!isVisible) {
      return;
    }
    final ComposerDataService.ExecutionData executionData = composerDataService.getComposerExecutionData();
    // Only default data is guessed; saved settings are loaded as they are.
    if (executionData.isDefault()) {
      // use global installation if present
      String errorMessage = ComposerPathForm.validateExecutableFromPath("composer");
      // A null result means 'composer' was found on the PATH, so global mode with that command
      // name is chosen.
      if (errorMessage == null) {
        final ComposerDataService.ExecutionData globalExecutionData = ComposerDataService
          .constructExecutionData(true, "composer", null, null);
        reset(globalExecutionData);
        myDownloadCheckBox.setSelected(false);
        return;
      }
      else if (isShowDownloadOption) {
        // otherwise use local installation
        final ComposerDataService.ExecutionData globalExecutionData = ComposerDataService
          .constructExecutionData(false, null, null, null);
        reset(globalExecutionData);
        // setSelected fires no action event, so the path field is disabled here by hand instead of
        // through the checkbox listener.
        myDownloadCheckBox.setSelected(true);
        myPathTextField.setEnabled(false);
        return;
      }
    }
    // Reached for non-default data, or for default data when composer is not on the PATH and the
    // download option is hidden.
    this.reset(composerDataService);
  }

  public ValidationInfo validate() {
    if (!isVisible) {
      return null;
    }
    // Only the active mode is validated. In local mode the interpreter is checked first, so its
    // error takes precedence over a phar path error.
    if (myGlobalRadioButton.isSelected()) {
      return ComposerPathForm.validateComposerExecutablePath(myExecutableTextField);
    }
    else {
      final ValidationInfo validationInfo = myPhpInterpreterComboBox.validateInterpreter();
      if (validationInfo != null) {
        return validationInfo;
      }
      // When downloading, no phar path is required, so a valid interpreter ends validation with
      // null.
      if (!myDownloadCheckBox.isSelected()) {
        return ComposerPathForm.validateComposerPharPath(myPathTextField);
      }
    }
    return null;
  }

  /**
   * Does not check isVisible; on a hidden form the box stays as setupUI left it, unchecked.
   */
  public boolean isDownloadPhar() {
    return myDownloadCheckBox.isSelected();
  }

  /**
   * Main grid: the global section in row 0, the local section in row 1, and a vertical spacer in
   * row 2 that takes up extra height. In the local section, row 0 holds the radio button and the
   * path field, row 1 the download box across both columns, and row 2 the interpreter label and
   * combo box.
   */
  private void setupUI() {
    createUIComponents();
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                 GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                 GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    myLocalInstallationPanel = new JPanel();
    myLocalInstallationPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel
      .add(myLocalInstallationPanel, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                         GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                         GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null,
                                                         null, null, 0, true));
    myLocalInstallationPanel.add(myPhpInterpreterComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                                               GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                                               GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label1 = new JLabel();
    // The label text comes from the PHP resource bundle, and loadLabelText turns its '&' marker
    // into a mnemonic.
    loadLabelText(label1, ResourceBundle.getBundle("messages/PhpBundle").getString("framework.composer.add.dependency.settings.interpreter.label"));
    myLocalInstallationPanel.add(label1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                             GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
    myLocalRadioButton = new JBRadioButton();
    myLocalRadioButton.setText("composer.phar");
    myLocalInstallationPanel.add(myLocalRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                         GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myDownloadCheckBox = new JBCheckBox();
    myDownloadCheckBox.setSelected(false);
    myDownloadCheckBox.setText("Download composer.phar from getcomposer.org");
    myLocalInstallationPanel.add(myDownloadCheckBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                         GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
    myPathTextField = new TextFieldWithBrowseButton();
    myPathTextField.setText("");
    myLocalInstallationPanel.add(myPathTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                                      GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                                      GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myGlobalInstallationPanel = new JPanel();
    myGlobalInstallationPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel
      .add(myGlobalInstallationPanel, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null,
                                                          null, null, 0, true));
    myExecutableTextField = new TextFieldWithBrowseButton();
    myGlobalInstallationPanel.add(myExecutableTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                                             GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                                             GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myGlobalRadioButton = new JBRadioButton();
    myGlobalRadioButton.setText("'composer' executable");
    myGlobalInstallationPanel.add(myGlobalRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                           GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    // The group makes the two radio buttons mutually exclusive.
    final ButtonGroup buttonGroup;
    buttonGroup = new ButtonGroup();
    buttonGroup.add(myLocalRadioButton);
    buttonGroup.add(myGlobalRadioButton);
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }

  /**
   * Removes '&' markers from the text and uses the character after the first marker as the label's
   * mnemonic, at its index in the cleaned text. For example, "&Interpreter:" becomes
   * "Interpreter:" with mnemonic 'I' at index 0, and "a&b&c" becomes "abc" with mnemonic 'b' at
   * index 1.
   */
  private void loadLabelText(JLabel component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        // A trailing '&' is dropped: "Path&" becomes "Path" with no mnemonic.
        if (i == text.length()) break;
        // "&&" adds a literal '&' and sets no mnemonic: "A&&B" becomes "A&B". Once a mnemonic is
        // set, later markers are only removed.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setDisplayedMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

}
