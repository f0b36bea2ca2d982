/*
 * Builds a dialog with one path field for choosing a custom coding standard ruleset, leaving path
 * validation and the test for what counts as a ruleset to subclasses. The constructor builds the
 * panel, wires the browse button and fills the field with the given path; getCustomRulesPath later
 * reads back whatever the user left there. Browsing uses the remote interpreter's browser when the
 * interpreter is remote and its manager exists, and otherwise a local file chooser filtered by
 * containsRulesetXml. doValidate hands the field text to validatePath on each validation pass.
 */
package com.jetbrains.php.tools.quality;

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
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.run.remote.PhpInvalidSdkTypeException;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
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
   * True only when an interpreter was given and reports itself as remote; subclasses can read it.
   */
  protected final boolean myIsRemote;
  private TextFieldWithBrowseButton myPathField;
  private final String myRulesetPath;
  private final boolean myAllowChooseDirectory;

  protected CustomRulesSetupDialog(@Nullable Project project, @Nullable PhpInterpreter phpInterpreter, @NotNull Component parent, @NotNull String rulesetPath,
                                   boolean allowChooseDirectory) {
    super(parent, false);
    // setupUI must run before init, because init asks createCenterPanel for myTopPanel, and
    // myPathField is used right after.
    setupUI();
    init();
    myAllowChooseDirectory = allowChooseDirectory;
    myPathField.setTextFieldPreferredWidth(60);
    myIsRemote = phpInterpreter != null && phpInterpreter.isRemote();

    try {
      // If the interpreter's SDK data has the wrong type, the exception path hides the browse
      // button, so the path can only be typed.
      ActionListener action = createBrowserAction(project, parent, myPathField, phpInterpreter);
      myPathField.getButton().setEnabled(true);
      myPathField.addActionListener(action);
    }
    catch (PhpInvalidSdkTypeException e) {
      myPathField.getButton().setVisible(false);
    }
    // Set after the listener is built; the local chooser reads it only when the button is pressed,
    // by which time it is assigned.
    myRulesetPath = rulesetPath;
    myPathField.setText(myRulesetPath);
    setTitle("Custom Coding Standard");
  }

  private ActionListener createBrowserAction(@Nullable Project project, @NotNull Component parent, @NotNull TextFieldWithBrowseButton pathField, @Nullable PhpInterpreter phpInterpreter)
    throws PhpInvalidSdkTypeException {
    if (phpInterpreter != null && phpInterpreter.isRemote()) {
      PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager != null) {
        // The remote browser writes its choice straight into the field's text component.
        return manager.createRemoteBrowserAction(project, phpInterpreter.getPhpSdkAdditionalData(), "Set Path", pathField.getTextField(), false);
      }

      // Without the manager the code falls through to the local chooser rather than failing.
      LOG.warn("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
    }

    return new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        chooseFile(parent);
      }
    };
  }

  private void chooseFile(Component parent) {
    VirtualFile currFile = null;

    // The chooser starts at the initial ruleset path only if that path names an existing local
    // file, not at the field's current text; otherwise it opens with no preselection.
    if (myRulesetPath != null && !myRulesetPath.isEmpty()) {
      File physicalFile = new File(myRulesetPath);
      if (physicalFile.exists()) {
        currFile = VfsUtil.findFileByIoFile(physicalFile, true);
      }
    }

    // Files can always be chosen, folders only when myAllowChooseDirectory is set. Directories
    // stay visible so the user can navigate, but only entries that containsRulesetXml accepts can
    // be picked.
    FileChooserDescriptor fileChooserDescriptor = new FileChooserDescriptor(true, myAllowChooseDirectory, false, false, false, false) {
      @Override
      public boolean isFileSelectable(VirtualFile file) {
        if (!containsRulesetXml(file)) return false;
        return super.isFileSelectable(file);
      }

      @Override
      public boolean isFileVisible(VirtualFile file, boolean showHiddenFiles) {
        return file.isDirectory() || containsRulesetXml(file);
      }
    };

    VirtualFile file = FileChooser.chooseFile(fileChooserDescriptor, parent, null, currFile);

    // A cancelled chooser returns null and leaves the field unchanged.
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
    return validatePath(myPathField.getText());
  }

  @Nullable
  abstract protected ValidationInfo validatePath(String path);

  abstract protected boolean containsRulesetXml(@Nullable VirtualFile file);

  private void setupUI() {
    myTopPanel = new JPanel();
    // Two rows by three columns: row 0 holds the label, the growing path field and a trailing
    // spacer, and row 1 holds a vertical spacer across all three columns that keeps the first row
    // at the top.
    myTopPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myPathField = new TextFieldWithBrowseButton();
    myTopPanel.add(myPathField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 6, 0, null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    myTopPanel.add(spacer1, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, 6, null, null, null, 0, false));
    final JLabel label1 = new JLabel();
    label1.setText("Path to ruleset:");
    myTopPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
    final Spacer spacer2 = new Spacer();
    myTopPanel.add(spacer2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 6, 1, null, null, null, 0, false));
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    return myTopPanel;
  }
}
