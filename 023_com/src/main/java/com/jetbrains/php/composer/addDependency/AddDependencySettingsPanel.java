/*
 * Builds a panel with a command-line parameters editor and an embedded Composer execution form,
 * and hands their values and validation to the caller. The constructor builds the components,
 * captions and labels the editor, and, when a listener is given, runs it on each edit so the owner
 * can revalidate. The same listener is passed to the execution form. resetOrGuessDefaults fills
 * both parts with defaults, and the getters then read what the user has set.
 */
package com.jetbrains.php.composer.addDependency;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerExecutionForm;
import com.jetbrains.php.composer.actions.ComposerOptionsManager;

import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddDependencySettingsPanel {
  private JPanel myMainPanel;
  private RawCommandLineEditor myCommandLineParametersEditor;
  private JBLabel myCLParametersLabel;
  private ComposerExecutionForm myExecutionForm;
  @Nullable private final Runnable myValidationChangesListener;
  @NotNull private final Project myProject;

  public AddDependencySettingsPanel(@Nullable Runnable validationChangesListener, @NotNull Project project) {
    myValidationChangesListener = validationChangesListener;
    myProject = project;

    // Both fields must be assigned first, because building the UI calls createUIComponents, which
    // passes myProject and the listener into the execution form.
    $$$setupUI$$$();
    myCommandLineParametersEditor.setDialogCaption(PhpBundle.message("framework.composer.add.dependency.settings.cl.dialog.title"));
    myCLParametersLabel.setLabelFor(myCommandLineParametersEditor);
    // With no listener, edits to the parameters text trigger nothing.
    if (myValidationChangesListener != null) {
      myCommandLineParametersEditor.getDocument().addDocumentListener(new DocumentAdapter() {
        @Override
        protected void textChanged(DocumentEvent e) {
          myValidationChangesListener.run();
        }
      });
    }
  }

  private void createUIComponents() {
    myExecutionForm = new ComposerExecutionForm(myProject, myValidationChangesListener, true, true);
  }

  @NotNull
  public JPanel getMainPanel() {
    return myMainPanel;
  }

  public void resetOrGuessDefaults() {
    // Overwrites any typed text with the options ComposerOptionsManager returns for the
    // CREATE_PROJECT command, with null for both other arguments.
    final String commandLineOptions = ComposerOptionsManager.getCommandLineOptions(null, ComposerOptionsManager.Command.CREATE_PROJECT, null);
    myCommandLineParametersEditor.setText(commandLineOptions);
    final ComposerDataService dataService = ComposerDataService.getInstance(myProject);
    myExecutionForm.resetOrGuessDefaults(dataService);
  }

  @Nullable
  public String getCommandLineParameters() {
    return myCommandLineParametersEditor.getText();
  }

  @NotNull
  public ComposerDataService.ExecutionData getExecutionData() {
    return myExecutionForm.getExecutionData();
  }

  @Nullable
  public ValidationInfo validate() {
    return myExecutionForm.validate();
  }

  public boolean isDownloadPhar() {
    return myExecutionForm.isDownloadPhar();
  }

  /**
   * Lays out a three-row, two-column grid: the execution form spans row 0, the label and editor
   * share row 1, and a spacer fills row 2. The execution form is created first because its root
   * component is added at the end.
   */
  private void $$$setupUI$$$() {
    createUIComponents();
    final JPanel panel = new JPanel();
    myMainPanel = panel;
    panel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final RawCommandLineEditor editor = new RawCommandLineEditor();
    myCommandLineParametersEditor = editor;
    panel.add(editor, new GridConstraints(1, 1, 1, 1, 0, 1, 7, 0, null, null, null));
    final JBLabel label = new JBLabel();
    myCLParametersLabel = label;
    // The bundle text goes through $$$loadLabelText$$$ so an ampersand in it becomes the label's
    // mnemonic instead of visible text.
    $$$loadLabelText$$$(label, ResourceBundle.getBundle("messages/PhpBundle").getString("framework.composer.add.dependency.settings.cl.label"));
    panel.add(label, new GridConstraints(1, 0, 1, 1, 0, 0, 0, 0, null, null, null));
    panel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    panel.add(myExecutionForm.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 2, 0, 1, 7, 3, null, null, null, 0, true));
  }

  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  // '&' marks the mnemonic character, '&&' is a literal ampersand
  private void $$$loadLabelText$$$(JLabel label, String text) {
    final StringBuffer buffer = new StringBuffer();
    int mnemonicFound = 0;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int index = 0; index < text.length(); index++) {
      if (text.charAt(index) == '&') {
        index++;
        // A trailing '&' is dropped.
        if (index == text.length()) {
          break;
        }
        // Only the first '&' followed by another character sets the mnemonic, and '&&' appends one
        // '&'. For "Co&mmand && args" the label reads "Command & args" with mnemonic 'm' at index
        // 2.
        if (mnemonicFound == 0 && text.charAt(index) != '&') {
          mnemonicFound = 1;
          mnemonic = text.charAt(index);
          mnemonicIndex = buffer.length();
        }
      }
      buffer.append(text.charAt(index));
    }
    label.setText(buffer.toString());
    if (mnemonicFound != 0) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
