/*
 * Shows Composer's add-dependency settings: a PHP interpreter chooser and an editor for extra
 * command-line options. reset loads the stored options from ComposerDataService and builds the
 * interpreter combo, so it must run before getPhpPath, validate or apply, which all read that
 * combo. apply writes the trimmed options and the chosen PHP path back to the same service. An
 * optional callback passed to the constructor runs whenever the text of the options editor or the
 * interpreter combo changes, letting the host re-run validation.
 */
package com.jetbrains.php.composer.addDependency;

import com.intellij.openapi.editor.event.DocumentListener;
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
import com.jetbrains.php.composer.InterpretersComboWithBrowseButton;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;

import java.awt.BorderLayout;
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
  private JPanel myInterpretersComboPlaceholder;
  /**
   * Null until reset builds it; each call to reset creates a new combo and adds it to the
   * placeholder.
   */
  private InterpretersComboWithBrowseButton myInterpretersCombo;
  /**
   * Run on every text change in the options editor and the interpreter combo; null means neither
   * listener is registered.
   */
  @Nullable private final Runnable myValidationChangesListener;

  public AddDependencySettingsPanel(@Nullable Runnable validationChangesListener) {
    myValidationChangesListener = validationChangesListener;
    // Creates the editor and label fields that the following lines configure.
    setupUI();
    myCommandLineParametersEditor.setDialogCaption(PhpBundle.message("framework.composer.add.dependency.settings.cl.dialog.title"));
    // Links the label to the editor, so the label's mnemonic moves focus to the editor.
    myCLParametersLabel.setLabelFor(myCommandLineParametersEditor);
    if (validationChangesListener != null) {
      // Edits to the options text fire the validation callback at once, before apply is called.
      myCommandLineParametersEditor.getDocument().addDocumentListener(new DocumentAdapter() {
        @Override
        protected void textChanged(DocumentEvent e) {
          myValidationChangesListener.run();
        }
      });
    }
  }

  @NotNull
  public JPanel getMainPanel() {
    return myMainPanel;
  }

  public void reset(@NotNull Project project) {
    ComposerDataService service = ComposerDataService.getInstance(project);
    String text = service.getAddDependencyCommandLineOptions();
    myCommandLineParametersEditor.setText(text);

    // The combo needs the project, so it is built here rather than during UI setup.
    myInterpretersCombo = new InterpretersComboWithBrowseButton(project);
    // The placeholder uses BorderLayout, so CENTER lets the combo fill it.
    myInterpretersComboPlaceholder.add(myInterpretersCombo, BorderLayout.CENTER);
    if (myValidationChangesListener != null) {
      myInterpretersCombo.getCombo().getDocument().addDocumentListener(new DocumentListener() {
        @Override
        public void beforeDocumentChange(com.intellij.openapi.editor.event.DocumentEvent event) {
        }

        @Override
        public void documentChanged(com.intellij.openapi.editor.event.DocumentEvent event) {
          myValidationChangesListener.run();
        }
      });
    }

    PhpProjectConfigurationFacade projectConfig = PhpProjectConfigurationFacade.getInstance(project);
    PhpInterpreter defaultPhpInterpreter = projectConfig.getInterpreter();
    // Only a local project interpreter counts as a default; a remote interpreter or none leaves
    // the combo without the prepended default item.
    boolean hasDefaultInterpreter = defaultPhpInterpreter != null && !defaultPhpInterpreter.isRemote();

    if (hasDefaultInterpreter) {
      myInterpretersCombo.prependDefaultItem();
    }
    // Fills the combo from the service state and tells it whether a default item was prepended.
    myInterpretersCombo.resetCombo(service, hasDefaultInterpreter);
  }

  public void apply(@NotNull Project project) {
    ComposerDataService service = ComposerDataService.getInstance(project);
    String options = myCommandLineParametersEditor.getText();
    // Null text is stored as null; otherwise surrounding whitespace is removed, so "  -v " is
    // saved as "-v".
    if (options != null) {
      options = options.trim();
    }
    service.setAddDependencyCommandLineOptions(options);
    service.setPhpPath(getPhpPath());
  }

  @Nullable
  public String getCommandLineParameters() {
    // Returns the raw, untrimmed editor text, unlike the value apply stores.
    return myCommandLineParametersEditor.getText();
  }

  @Nullable
  public String getPhpPath() {
    return myInterpretersCombo.getPhpPath();
  }

  @Nullable
  public ValidationInfo validate(@NotNull Project project) {
    // Delegates the check to the combo, which exists only after reset has run.
    return myInterpretersCombo.validatePhpPath(project);
  }

  /**
   * Builds a three-row grid: row 0 holds the PHP executable label and the combo placeholder, row 1
   * the options label and editor, and row 2 a spacer.
   */
  private void setupUI() {
    JPanel panel = new JPanel();
    myMainPanel = panel;
    panel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    RawCommandLineEditor editor = new RawCommandLineEditor();
    myCommandLineParametersEditor = editor;
    panel.add(editor, new GridConstraints(1, 1, 1, 1, 0, 1, 7, 0, null, null, null));
    JBLabel label = new JBLabel();
    myCLParametersLabel = label;
    loadLabelText(label,
                        ResourceBundle.getBundle("messages/PhpBundle")
                          .getString("framework.composer.add.dependency.settings.cl.label"));
    panel.add(label, new GridConstraints(1, 0, 1, 1, 0, 0, 0, 0, null, null, null));
    panel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    JPanel placeholder = new JPanel();
    myInterpretersComboPlaceholder = placeholder;
    placeholder.setLayout(new BorderLayout(0, 0));
    panel.add(placeholder, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    JLabel phpLabel = new JLabel();
    loadLabelText(phpLabel,
                        ResourceBundle.getBundle("messages/PhpBundle")
                          .getString("framework.composer.path.dlg.path.to.php.executable"));
    panel.add(phpLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
  }

  /**
   * Returns the same panel as getMainPanel.
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }

  /**
   * Sets the label text, treating the first single '&' as the mnemonic marker and "&&" as a literal '&'.
   */
  private void loadLabelText(JLabel label, String text) {
    StringBuffer buffer = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    // Worked example: "&Options" gives the text "Options" with mnemonic 'O' at index 0, while
    // "a&&b" gives "a&b" with no mnemonic.
    for (int index = 0; index < text.length(); index++) {
      if (text.charAt(index) == '&') {
        index++;
        if (index == text.length()) {
          break;
        }
        if (!haveMnemonic && text.charAt(index) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(index);
          // Recorded as a position in the output text, which is what setDisplayedMnemonicIndex
          // expects.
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
