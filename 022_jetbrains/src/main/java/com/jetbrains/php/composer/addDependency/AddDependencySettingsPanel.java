/*
 * Builds the settings form for adding a Composer dependency, with a PHP interpreter chooser on the
 * first row and a raw command-line options editor on the second. The constructor lays out the
 * fixed widgets. reset then creates the interpreter combo for a given project and fills both
 * fields from that project's ComposerDataService. apply writes the trimmed options and the chosen
 * PHP path back to the same service, and validate delegates to the combo. reset must run before
 * getPhpPath, apply or validate, because the combo field stays null until then.
 */
package com.jetbrains.php.composer.addDependency;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.InterpretersComboWithBrowseButton;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddDependencySettingsPanel {
  private JPanel myMainPanel;
  private RawCommandLineEditor myCommandLineParametersEditor;
  private JBLabel myCLParametersLabel;
  /**
   * Empty BorderLayout panel in row 0 that receives the interpreter combo in reset; the combo is
   * built there because its constructor needs a Project.
   */
  private JPanel myInterpretersComboPlaceholder;
  /**
   * Null until reset runs; getPhpPath, apply and validate all read it without a null check.
   */
  private InterpretersComboWithBrowseButton myInterpretersCombo;

  public AddDependencySettingsPanel() {
    $$$setupUI$$$();
    myCommandLineParametersEditor.setDialogCaption(PhpBundle.message("framework.composer.add.dependency.settings.cl.dialog.title"));
    // Linking the label to the editor lets the label's mnemonic, set during layout, move keyboard
    // focus to the editor.
    myCLParametersLabel.setLabelFor(myCommandLineParametersEditor);
  }

  @NotNull
  public JPanel getMainPanel() {
    return myMainPanel;
  }

  public void reset(@NotNull final Project project) {
    final ComposerDataService dataService = ComposerDataService.getInstance(project);

    final String commandLineOptions = dataService.getAddDependencyCommandLineOptions();
    myCommandLineParametersEditor.setText(commandLineOptions);

    myInterpretersCombo = new InterpretersComboWithBrowseButton(project);
    myInterpretersComboPlaceholder.add(myInterpretersCombo, BorderLayout.CENTER);

    final PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    // A default entry is added only when the project has an interpreter and it is local. With no
    // interpreter or a remote one, nothing is prepended and resetCombo receives false.
    final boolean isDefaultInterpreterAvailable = interpreter != null && !interpreter.isRemote();
    if (isDefaultInterpreterAvailable) {
      myInterpretersCombo.prependDefaultItem();
    }

    myInterpretersCombo.resetCombo(dataService, isDefaultInterpreterAvailable);
  }

  public void apply(@NotNull final Project project) {
    final ComposerDataService dataService = ComposerDataService.getInstance(project);

    String commandLineOptions = myCommandLineParametersEditor.getText();
    // The text is trimmed before saving, so '  --dev ' is stored as '--dev'.
    // getCommandLineParameters, by contrast, returns the untrimmed text.
    if (commandLineOptions != null) {
      commandLineOptions = commandLineOptions.trim();
    }
    dataService.setAddDependencyCommandLineOptions(commandLineOptions);
    // Reads the combo created in reset, so apply also depends on reset having run.
    dataService.setPhpPath(getPhpPath());
  }

  @Nullable
  public String getCommandLineParameters() {
    return myCommandLineParametersEditor.getText();
  }

  @Nullable
  public String getPhpPath() {
    return myInterpretersCombo.getPhpPath();
  }

  @Nullable
  public ValidationInfo validate(@NotNull final Project project) {
    return myInterpretersCombo.validatePhpPath(project);
  }

  private void $$$setupUI$$$() {
    final JPanel panel = new JPanel();
    myMainPanel = panel;
    // Three rows by two columns. Row 0 holds the PHP path label and interpreter placeholder, row 1
    // holds the options label and editor, and row 2 holds a spacer below them.
    panel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final RawCommandLineEditor editor = new RawCommandLineEditor();
    myCommandLineParametersEditor = editor;
    panel.add(editor, new GridConstraints(1, 1, 1, 1, 0, 1, 7, 0, null, null, null));
    final JBLabel label = new JBLabel();
    myCLParametersLabel = label;
    // The bundle text may carry an '&' marking the mnemonic, which loadLabelText strips out.
    $$$loadLabelText$$$(label, ResourceBundle.getBundle("messages/PhpBundle")
      .getString("framework.composer.add.dependency.settings.cl.label"));
    panel.add(label, new GridConstraints(1, 0, 1, 1, 0, 0, 0, 0, null, null, null));
    panel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final JPanel interpretersPlaceholder = new JPanel();
    myInterpretersComboPlaceholder = interpretersPlaceholder;
    interpretersPlaceholder.setLayout(new BorderLayout(0, 0));
    panel.add(interpretersPlaceholder, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    final JLabel phpPathLabel = new JLabel();
    $$$loadLabelText$$$(phpPathLabel, ResourceBundle.getBundle("messages/PhpBundle")
      .getString("framework.composer.path.dlg.path.to.php.executable"));
    panel.add(phpPathLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
  }

  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  // Strips '&' markers from the text; the first marked character becomes the mnemonic.
  private void $$$loadLabelText$$$(JLabel label, String text) {
    final StringBuffer buffer = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int index = 0; index < text.length(); index++) {
      // An '&' is skipped and the character after it is appended instead. A lone '&' at the very
      // end is dropped.
      if (text.charAt(index) == '&') {
        index++;
        if (index == text.length()) {
          break;
        }
        // Only the first single '&' sets the mnemonic, and a doubled '&&' yields one literal '&'.
        // For '&Path to &PHP' the text becomes 'Path to PHP' with mnemonic 'P' at index 0. 'A&&B'
        // becomes 'A&B' with no mnemonic.
        if (!haveMnemonic && text.charAt(index) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(index);
          // The index is measured in the output buffer, so '&' characters stripped earlier do not
          // shift it.
          mnemonicIndex = buffer.length();
        }
      }
      buffer.append(text.charAt(index));
    }
    label.setText(buffer.toString());
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
