/*
 * Swing editor for the server and session id settings of PhpRemoteDebugRunConfiguration. The
 * constructor builds the component tree first, then registers the server combo box as a disposable
 * child of the editor and forwards its change events as editor state changes. resetEditorFrom
 * copies the settings into the widgets and applyEditorTo writes them back, trimming the session
 * id. Only the combo box fires state changes; the text field has no listener.
 */
package com.jetbrains.php.run.remoteDebug;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.ui.PhpServerComboBox;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

public class PhpRemoteDebugRunConfigurationEditor extends SettingsEditor<PhpRemoteDebugRunConfiguration> {
  private JPanel myMainPanel;
  private PhpServerComboBox myServerComboBox;
  private JTextField mySessionIdTextField;
  /**
   * Set after the UI is built and read by resetEditorFrom to fill the server list for this
   * project.
   */
  private final Project myProject;

  public PhpRemoteDebugRunConfigurationEditor(@NotNull final Project project) {
    super();
    // Must run before the next lines, since it creates myServerComboBox and the other fields they
    // use.
    $$$setupUI$$$();

    // Tying the combo box's lifetime to the editor means that disposing the editor in
    // disposeEditor also disposes the combo box.
    Disposer.register(this, myServerComboBox);
    myProject = project;

    myServerComboBox.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        PhpRemoteDebugRunConfigurationEditor.this.fireEditorStateChanged();
      }
    });
  }

  @Override
  protected void resetEditorFrom(PhpRemoteDebugRunConfiguration configuration) {
    PhpRemoteDebugRunConfiguration.Settings settings = configuration.getSettings();
    // The combo box is reset with the project and the stored name, which is null for a new
    // configuration.
    myServerComboBox.reset(myProject, settings.getServerName());
    mySessionIdTextField.setText(settings.getSessionId());
  }

  @Override
  protected void applyEditorTo(PhpRemoteDebugRunConfiguration configuration) throws ConfigurationException {
    PhpRemoteDebugRunConfiguration.Settings settings = configuration.getSettings();
    settings.setServerName(myServerComboBox.getSelectedServerName());
    // Surrounding spaces are dropped, so typing "  abc " stores "abc".
    settings.setSessionId(mySessionIdTextField.getText().trim());
  }

  @NotNull
  protected JComponent createEditor() {
    // Returns the panel built in the constructor, so every call yields the same component.
    return myMainPanel;
  }

  protected void disposeEditor() {
    Disposer.dispose(this);
  }

  /**
   * Builds the editor's component tree.
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    myMainPanel = new JPanel();
    // Outer grid of two rows and one column. Row 0 holds the titled panel and the spacer in row 1
    // takes the spare height, which keeps the panel at the top.
    myMainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1,
                    new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1,
                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JPanel panel1 = new JPanel();
    // Inner grid of two rows and three columns. Column 0 holds the labels, column 1 the combo box,
    // and column 2 a spacer in row 0, while the session id field spans columns 1 and 2.
    panel1.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
    panel1.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myMainPanel.add(panel1,
                    new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    // Only the border title is read from messages/PhpBundle; both field labels are set as literal
    // text.
    final ResourceBundle resourceBundle = ResourceBundle.getBundle("messages/PhpBundle");
    panel1.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null,
                                                                             resourceBundle.getString("RunConfigurationEditor.configuration"),
                                                                             0, 0, null, null));
    myServerComboBox = new PhpServerComboBox();
    panel1.add(myServerComboBox,
               new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JLabel label1 = new JBLabel();
    label1.setText("Servers:");
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                           GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                                           new Dimension(46, 14), null));
    final JBLabel jBLabel1 = new JBLabel();
    jBLabel1.setText("Ide key(session id):");
    // Mnemonic index 1 underlines the 'd' of "Ide", matching the mnemonic character D.
    jBLabel1.setDisplayedMnemonic('D');
    jBLabel1.setDisplayedMnemonicIndex(1);
    panel1.add(jBLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                             GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    mySessionIdTextField = new JTextField();
    mySessionIdTextField.setText("");
    panel1.add(mySessionIdTextField,
               new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null,
                                   new Dimension(150, -1), null));
    // The spacer wants to grow horizontally, so spare width in row 0 goes to it rather than all to
    // the combo box.
    panel1.add(new Spacer(),
               new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                   GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }
}
