/*
 * Swing editor for the script run configuration. It shows a file field with a browse button, an
 * arguments field, and the shared command-line settings sub-editor. The constructor builds the
 * form with setupUI and only then configures the fields, because setupUI is what creates them.
 * resetEditorFrom copies the configuration's Settings into the widgets and applyEditorTo writes
 * them back, with the nested settings delegated to PhpCommandLineConfigurationEditor. stateChanged
 * forwards change events as editor state changes.
 */
package com.jetbrains.php.run.script;

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.run.PhpCommandLineConfigurationEditor;

import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

public class PhpScriptRunConfigurationEditor extends SettingsEditor<PhpScriptRunConfiguration> implements ChangeListener {
  private JPanel myMainPanel;
  private TextFieldWithBrowseButton myPathField;
  private RawCommandLineEditor myScriptParametersField;
  private PhpCommandLineConfigurationEditor myCommandLineConfigurationEditor;

  public PhpScriptRunConfigurationEditor(@NotNull final Project project) {
    super();
    // Must run first: myPathField, myScriptParametersField and myCommandLineConfigurationEditor
    // are null until setupUI assigns them.
    setupUI();
    // The chooser lets the user pick one file and excludes jar contents. The null title and
    // description leave the dialog's defaults.
    myPathField.addBrowseFolderListener(null, null, project, FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor());
    // Caption of the dialog in which the arguments can be edited at length.
    myScriptParametersField.setDialogCaption(PhpBundle.message("PhpScripRunConfigurationEditor.arguments.caption"));
    myCommandLineConfigurationEditor.init(project);
  }

  protected void resetEditorFrom(PhpScriptRunConfiguration config) {
    final PhpScriptRunConfiguration.Settings params = config.getSettings();
    myPathField.setText(params.getPath());
    myScriptParametersField.setText(params.getScriptParameters());
    myCommandLineConfigurationEditor.resetEditorFrom(params.getCommandLineSettings());
  }

  protected void applyEditorTo(PhpScriptRunConfiguration config) throws ConfigurationException {
    final PhpScriptRunConfiguration.Settings params = config.getSettings();
    // An empty field stores null, because setPath and setScriptParameters nullize their input.
    params.setPath(myPathField.getText());
    params.setScriptParameters(myScriptParametersField.getText());
    myCommandLineConfigurationEditor.applyEditorTo(params.getCommandLineSettings());
  }

  @NotNull
  protected JComponent createEditor() {
    // Returns the panel built once in the constructor; each call gives the same instance.
    return myMainPanel;
  }

  /**
   * Nothing to release: no listeners or resources are held beyond the Swing components.
   */
  protected void disposeEditor() {
  }

  /**
   * Any ChangeEvent delivered here is forwarded through fireEditorStateChanged to the editor's own
   * listeners.
   */
  public void stateChanged(ChangeEvent changeEvent) {
    fireEditorStateChanged();
  }

  /**
   * Builds the form's component tree.
   *
   * @noinspection ALL
   */
  private void setupUI() {
    JPanel panel1 = new JPanel();
    myMainPanel = panel1;
    // Three rows in one column: row 0 holds the titled configuration panel, row 1 the command-line
    // sub-editor, and row 2 a spacer.
    panel1.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final Spacer spacer1 = new Spacer();
    // The spacer in row 2 wants to grow vertically and takes the spare height, which keeps the
    // fields packed at the top.
    panel1.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // Records which border factory the titled border below comes from.
    panel2.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final Border border1 = IdeBorderFactory.PlainSmallWithIndent.createTitledBorder((Border)null, "Configuration", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null);
    panel2.setBorder(border1);
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // Row 0 of the inner panel spans both columns and holds the file label and path field.
    panel2.add(panel3, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
    final JBLabel jBLabel1 = new JBLabel();
    // The label text comes from the PhpBundle resource and goes through loadLabelText, so an '&'
    // in it marks the mnemonic.
    loadLabelText(jBLabel1, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpScripRunConfigurationEditor.file"));
    panel3.add(jBLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myPathField = new TextFieldWithBrowseButton();
    // The path field fills and grows horizontally, while the label next to it keeps a fixed size.
    panel3.add(myPathField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // Row 1 of the inner panel holds the arguments label and field, laid out the same way as the
    // file row.
    panel2.add(panel4, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
    final JBLabel jBLabel2 = new JBLabel();
    loadLabelText(jBLabel2, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpScripRunConfigurationEditor.arguments"));
    panel4.add(jBLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myScriptParametersField = new RawCommandLineEditor();
    panel4.add(myScriptParametersField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myCommandLineConfigurationEditor = new PhpCommandLineConfigurationEditor();
    // The sub-editor's root component is placed in row 1 of the outer panel and fills
    // horizontally.
    panel1.add(myCommandLineConfigurationEditor.getRootComponent(), new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final ButtonGroup buttonGroup1 = new ButtonGroup();
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    // Returns the same panel as createEditor.
    return myMainPanel;
  }

  /**
   * Load label text, taking the first single '&' as the mnemonic marker
   */
  private void loadLabelText(JLabel component, String text) {
    // "Save &As" gives the text "Save As", mnemonic 'A' and index 5. "R&&D" gives "R&D" with no
    // mnemonic.
    final StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        // Skips the marker; the character after it is always appended as plain text.
        i++;
        // A trailing '&' has nothing after it and is dropped.
        if (i == text.length()) break;
        // Only the first single '&' sets the mnemonic. A doubled "&&" just appends a literal '&'.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index is taken in the output text, so it already accounts for the removed markers.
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
