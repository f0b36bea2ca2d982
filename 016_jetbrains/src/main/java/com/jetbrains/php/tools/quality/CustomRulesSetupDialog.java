/*
 * Shows a dialog with one labelled path field for a custom coding-standard ruleset and checks the
 * typed path with the subclass's validatePath each time the dialog validates. The constructor
 * builds the Swing panel first, then calls init(), then connects the field's browse button. A
 * remote interpreter gets the remote plugin's browser. Otherwise a local file chooser runs, and
 * subclass code decides through containsRulesetXml which files it shows and which can be picked.
 * Callers read the final choice with getCustomRulesPath.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.DynamicBundle;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.run.remote.PhpInvalidSdkTypeException;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CustomRulesSetupDialog extends DialogWrapper {
  private static final Logger LOG = Logger.getInstance(CustomRulesSetupDialog.class);

  protected JPanel myTopPanel;
  /**
   * True only when an interpreter was given and it reports itself as remote; subclasses can read
   * it to adjust how they validate.
   */
  protected final boolean myIsRemote;
  private TextFieldWithBrowseButton myPathField;
  private final String myRulesetPath;
  private final boolean myAllowChooseDirectory;

  protected CustomRulesSetupDialog(@Nullable Project project,
                                   @Nullable PhpInterpreter interpreter,
                                   @NotNull Component parent,
                                   @NotNull String rulesetPath,
                                   boolean allowChooseDirectory) {
    // setupUI must run before init(), because init() asks createCenterPanel for myTopPanel; if the
    // order were reversed the dialog would get a null center panel.
    super(parent, false);
    setupUI();
    init();
    myAllowChooseDirectory = allowChooseDirectory;
    myPathField.setTextFieldPreferredWidth(60);
    myIsRemote = interpreter != null && interpreter.isRemote();
    // If createBrowserAction throws, the browse button is hidden, but the path can still be typed
    // into the field.
    try {
      myPathField.getButton().setEnabled(true);
      myPathField.addActionListener(createBrowserAction(project, parent, myPathField, interpreter));
    }
    catch (PhpInvalidSdkTypeException e) {
      myPathField.getButton().setVisible(false);
    }
    // The path passed in is kept apart from the field text, so chooseFile always pre-selects the
    // starting path, not what the user has typed since.
    myRulesetPath = rulesetPath;
    myPathField.setText(myRulesetPath);
    setTitle(PhpBundle.message("quality.tools.custom.coding.standard"));
  }

  /**
   * Remote interpreter with the manager present: the remote browser writes into the text field
   * directly. Remote interpreter without a manager: logs a warning and falls through to the local
   * chooser. Null or local interpreter: local chooser.
   */
  private ActionListener createBrowserAction(@Nullable Project project,
                                             @NotNull Component parent,
                                             @NotNull TextFieldWithBrowseButton pathField,
                                             @Nullable PhpInterpreter interpreter) throws PhpInvalidSdkTypeException {
    if (interpreter != null && interpreter.isRemote()) {
      final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager != null) {
        return manager.createRemoteBrowserAction(project, interpreter.getPhpSdkAdditionalData(), "Set Path", pathField.getTextField(), false);
      }
      else {
        LOG.warn("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
      }
    }
    return e -> chooseFile(parent);
  }

  private void chooseFile(Component parent) {
    VirtualFile currFile = null;
    // The current file is pre-selected only when the starting path is non-empty and exists on the
    // local disk; otherwise the chooser opens with nothing selected.
    if (myRulesetPath != null && !myRulesetPath.isEmpty()) {
      File physicalFile = new File(myRulesetPath);
      if (physicalFile.exists()) {
        currFile = VfsUtil.findFileByIoFile(physicalFile, true);
      }
    }
    // Files are always selectable, and folders only when allowed. A visible item must be a
    // directory or pass containsRulesetXml, and a selectable item must also pass
    // containsRulesetXml.
    FileChooserDescriptor fileChooserDescriptor = new FileChooserDescriptor(true, myAllowChooseDirectory, false, false, false, false) {
      @Override
      public boolean isFileSelectable(VirtualFile file) {
        return containsRulesetXml(file) && super.isFileSelectable(file);
      }

      @Override
      public boolean isFileVisible(VirtualFile file, boolean showHiddenFiles) {
        return file.isDirectory() || containsRulesetXml(file);
      }
    };
    final VirtualFile file = FileChooser.chooseFile(fileChooserDescriptor, parent, null, currFile);
    // A cancelled chooser returns null and leaves the field text unchanged.
    if (file != null) {
      myPathField.setText(file.getPath());
    }
  }

  public String getCustomRulesPath() {
    return myPathField.getText();
  }

  @Override
  protected JComponent createCenterPanel() {
    return myTopPanel;
  }

  @Override
  protected ValidationInfo doValidate() {
    // A null result from validatePath means the path is accepted and no error is shown.
    return validatePath(myPathField.getText());
  }

  @Nullable
  protected abstract ValidationInfo validatePath(String path);

  /**
   * Used both to filter what the chooser shows and to gate selection, so it is called for
   * directories as well as files.
   */
  protected abstract boolean containsRulesetXml(@Nullable VirtualFile file);

  private void setupUI() {
    myTopPanel = new JPanel();
    // Two rows by three columns: row 0 holds label, path field and a horizontal spacer; row 1 is a
    // vertical spacer spanning all columns that keeps row 0 at the top.
    myTopPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myPathField = new TextFieldWithBrowseButton();
    myTopPanel.add(myPathField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                    GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                    GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    myTopPanel.add(spacer1, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                null, null, null));
    final JLabel label1 = new JLabel();
    loadLabelText(label1, DynamicBundle.getBundle("messages/PhpBundle", CustomRulesSetupDialog.class)
      .getString("quality.tool.phpcs.label.path.to.ruleset"));
    myTopPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                               GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer2 = new Spacer();
    myTopPanel.add(spacer2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myTopPanel;
  }

  /**
   * Treats '&' as a mark that makes the next character the mnemonic and drops the '&' from the
   * text. Only the first mark counts, "&&" gives a literal '&', and a trailing '&' is dropped.
   * Example: "Path &to" gives text "Path to" with mnemonic 't' at index 5; "A&&B" gives "A&B" with
   * no mnemonic.
   */
  private void loadLabelText(JLabel label, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) {
          break;
        }
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    label.setText(result.toString());
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
