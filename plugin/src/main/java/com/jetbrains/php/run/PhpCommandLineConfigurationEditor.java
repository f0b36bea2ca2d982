/*
 * Swing editor for the command-line part of a PHP run configuration: interpreter options, custom
 * working directory, environment variables and, optionally, the interpreter. The constructor
 * builds the component tree with setupUI, and init must then be called once before resetEditorFrom
 * or applyEditorTo, which both check this through the logger. resetEditorFrom copies a
 * PhpCommandLineSettings into the fields and applyEditorTo copies the fields back. The interpreter
 * is read and written only when the two-argument init enabled it. getRootComponent returns the
 * panel to embed.
 */
package com.jetbrains.php.run;

import com.intellij.execution.configuration.EnvironmentVariablesComponent;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.FixedSizeButton;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.IdeBorderFactory.PlainSmallWithIndent;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.jetbrains.annotations.NotNull;
import com.jetbrains.php.config.interpreters.PhpInterpreterComboBox;
import java.util.function.Supplier;

public class PhpCommandLineConfigurationEditor {
  /**
   * Reports broken call order: init called twice, or reset or apply called before init.
   */
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.run.PhpCommandLineConfigurationEditor");
  /**
   * Opened in the browser by the help button beside the interpreter options field.
   */
  public static final String INTERPRETER_OPTIONS_HELP_URL = "http://php.net/manual/en/features.commandline.options.php";
  private RawCommandLineEditor myInterpreterOptionsEditor;
  private TextFieldWithBrowseButton myCustomWorkingDirectoryTextField;
  private EnvironmentVariablesComponent myEnvVariablesEditor;
  private JPanel myMainPanel;
  private FixedSizeButton myInterpreterOptionsHelpButton;
  /**
   * Set by the first init; guards against a second init and is required by resetEditorFrom and
   * applyEditorTo.
   */
  private boolean myInitialized = false;
  /**
   * The interpreter chooser, shown and read only when init asked for it; a null name stands for the
   * project's interpreter.
   */
  private final PhpInterpreterComboBox myInterpreterComboBox = new PhpInterpreterComboBox();
  /**
   * Set by the two-argument init; when false, reset and apply leave the settings' interpreter name
   * alone.
   */
  private boolean myWithInterpreter = false;

  public PhpCommandLineConfigurationEditor() {
    // setupUI creates every field, so it must run before the next line touches the options editor.
    setupUI();
    myInterpreterOptionsEditor.setDialogCaption(PhpBundle.message("PhpCommandLineConfigurationEditor.interpreter.options.editor.dialog.caption"));
  }

  public void init(@NotNull Project project) {
    // A second call is reported through the logger instead of wiring the listeners twice.
    LOG.assertTrue(!myInitialized, "component is already initialized");
    myInitialized = true;

    myInterpreterOptionsHelpButton.setIcon(UIUtil.getBalloonInformationIcon());
    myInterpreterOptionsHelpButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        BrowserUtil.browse(INTERPRETER_OPTIONS_HELP_URL);
      }
    });

    // The browse button opens a chooser limited to a single folder, in the context of the given
    // project.
    myCustomWorkingDirectoryTextField.addBrowseFolderListener(null, null, project, FileChooserDescriptorFactory.createSingleFolderDescriptor());
  }

  /**
   * As init(project); with withInterpreter the editor also offers the interpreter to run with, in a
   * row above the others.
   */
  public void init(@NotNull Project project, boolean withInterpreter) {
    // Runs the one-argument init first, so the repeated-call check and the listener wiring apply
    // here too.
    init(project);
    myWithInterpreter = withInterpreter;
    if (withInterpreter) {
      myInterpreterComboBox.setProject(project);
      // Lets the chooser be left with no selection.
      myInterpreterComboBox.setNoItemAllowed(true);
      // The designer's grid has a single cell, so the panel is laid out anew with the chooser on top.
      Component commandLine = myMainPanel.getComponent(0);
      myMainPanel.removeAll();
      myMainPanel.setLayout(new BorderLayout());
      myMainPanel.add(myInterpreterComboBox, BorderLayout.NORTH);
      myMainPanel.add(commandLine, BorderLayout.CENTER);
    }
  }

  @NotNull
  public PhpInterpreterComboBox getPhpInterpreterComboBox() {
    return myInterpreterComboBox;
  }

  /**
   * Reads the interpreter currently chosen in the editor each time it is asked.
   */
  @NotNull
  public Supplier<String> getInterpreterName() {
    return myInterpreterComboBox::getSelectedItemName;
  }

  public void resetEditorFrom(@NotNull PhpCommandLineSettings commandLineSettings) {
    // Reported rather than thrown, so the fields are still filled even when the check fails.
    LOG.assertTrue(myInitialized, "component is not initialized");
    myInterpreterOptionsEditor.setText(commandLineSettings.getParameters());
    myCustomWorkingDirectoryTextField.setText(commandLineSettings.getWorkingDirectory());
    myEnvVariablesEditor.setEnvs(commandLineSettings.getEnvs());
    myEnvVariablesEditor.setPassParentEnvs(commandLineSettings.isPassParentEnvs());
    if (myWithInterpreter) {
      // The interpreter is reset only when the chooser is shown, so a hidden chooser never
      // reflects or alters the settings.
      myInterpreterComboBox.reset(commandLineSettings.getInterpreterSettings().getInterpreterName());
    }
  }

  public void applyEditorTo(@NotNull PhpCommandLineSettings commandLineSettings) throws ConfigurationException {
    LOG.assertTrue(myInitialized, "component is not initialized");
    commandLineSettings.setParameters(myInterpreterOptionsEditor.getText());
    commandLineSettings.setWorkingDirectory(myCustomWorkingDirectoryTextField.getText());
    commandLineSettings.setEnvs(myEnvVariablesEditor.getEnvs());
    commandLineSettings.setPassParentEnvs(myEnvVariablesEditor.isPassParentEnvs());
    if (myWithInterpreter) {
      // A chooser left empty stores a null name here.
      commandLineSettings.getInterpreterSettings().setInterpreterName(myInterpreterComboBox.getSelectedItemName());
    }
  }

  /**
   * Builds a titled panel with three full-width rows: the interpreter options label with the
   * options editor and help button, the working directory label and field, and the environment
   * variables component. Label texts come from the PhpBundle resource bundle, and loadLabelText
   * turns their ampersand markers into mnemonics.
   */
  private void setupUI() {
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
    // Stores the border factory class name as a client property; the titled border itself is set
    // two lines below.
    panel1.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myMainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel1.setBorder(PlainSmallWithIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpCommandLineConfigurationEditor.command.line"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final Container panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel2, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
    final JBLabel jBLabel1 = new JBLabel();
    loadLabelText(jBLabel1, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpCommandLineConfigurationEditor.field.interpreter.options"));
    panel2.add(jBLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Container panel3 = new JPanel();
    panel3.setLayout(new BorderLayout(0, 0));
    panel2.add(panel3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myInterpreterOptionsEditor = new RawCommandLineEditor();
    panel3.add(myInterpreterOptionsEditor, BorderLayout.CENTER);
    myInterpreterOptionsHelpButton = new FixedSizeButton();
    panel3.add(myInterpreterOptionsHelpButton, BorderLayout.EAST);
    final Container panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel4, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
    final JLabel label1 = new JLabel();
    loadLabelText(label1, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpCommandLineConfigurationEditor.field.custom.working.directory"));
    panel4.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myCustomWorkingDirectoryTextField = new TextFieldWithBrowseButton();
    panel4.add(myCustomWorkingDirectoryTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Container panel5 = new JPanel();
    panel5.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel5, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
    myEnvVariablesEditor = new EnvironmentVariablesComponent();
    myEnvVariablesEditor.setText(ResourceBundle.getBundle("messages/PhpBundle").getString("PhpCommandLineConfigurationEditor.field.environment.variables"));
    // Passing the parent environment starts off false until resetEditorFrom copies the stored
    // value in.
    myEnvVariablesEditor.setPassParentEnvs(false);
    myEnvVariablesEditor.setLabelLocation(BorderLayout.WEST);
    panel5.add(myEnvVariablesEditor, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    // Anchors the environment variables label to the working directory label so both label columns
    // line up.
    myEnvVariablesEditor.setAnchor(label1);
  }

  /**
   * Strips '&' markers from the text and makes the character after the first single '&' the
   * mnemonic. "&&" becomes a literal '&', a trailing '&' is dropped, and later single markers are
   * dropped while their characters are kept. Example: "Run &in &dir" gives text "Run in dir" with
   * mnemonic 'i' at index 4.
   */
  private void loadLabelText(JLabel label, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        // A lone '&' at the end has no character after it, so the loop stops without appending
        // anything.
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index is taken in the stripped result, not in the source text, because earlier
          // markers have already been removed.
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    label.setText(result.toString());
    // Without a marker the label's mnemonic settings are left untouched.
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  public JComponent getRootComponent() {
    return myMainPanel;
  }
}
