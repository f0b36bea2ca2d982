/*
 * Edits the server name and IDE session id of a remote-debug run configuration in a small form.
 * The constructor builds the form with $$$setupUI$$$, then ties the server combo box to this
 * editor's lifetime and forwards its changes as editor state changes. resetEditorFrom copies the
 * configuration's Settings into the fields, and applyEditorTo writes them back. createEditor hands
 * the platform the panel that $$$setupUI$$$ built.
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
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

public class PhpRemoteDebugRunConfigurationEditor extends SettingsEditor<PhpRemoteDebugRunConfiguration> {
  /**
   * Root panel built by $$$setupUI$$$. createEditor and $$$getRootComponent$$$ both return it.
   */
  private JPanel myMainPanel;
  private PhpServerComboBox myServerComboBox;
  private JTextField mySessionIdTextField;
  private final Project myProject;

  public PhpRemoteDebugRunConfigurationEditor(@NotNull Project project) {
    super();
    // This must stay first. The combo box and text field are null until it builds them, so the
    // register and listener calls below would fail if moved above it.
    $$$setupUI$$$();
    // Makes the combo box a child of this editor in the Disposer tree, so it is disposed together
    // with the editor.
    Disposer.register(this, myServerComboBox);
    myProject = project;

    myServerComboBox.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // Lets the settings dialog know the form changed whenever the server selection changes.
        fireEditorStateChanged();
      }
    });
  }

  @Override
  protected void resetEditorFrom(PhpRemoteDebugRunConfiguration messageQueueConfiguration) {
    // Reset and apply both go through the configuration's Settings object, so they read and write
    // the same values.
    final PhpRemoteDebugRunConfiguration.Settings settings = messageQueueConfiguration.getSettings();
    myServerComboBox.reset(myProject, settings.getServerName());
    mySessionIdTextField.setText(settings.getSessionId());
  }

  @Override
  protected void applyEditorTo(PhpRemoteDebugRunConfiguration messageQueueConfiguration) throws ConfigurationException {
    final PhpRemoteDebugRunConfiguration.Settings settings = messageQueueConfiguration.getSettings();
    settings.setServerName(myServerComboBox.getSelectedServerName());
    // The session id is trimmed before storing, so " abc " is saved as "abc". The server name is
    // stored as selected.
    settings.setSessionId(mySessionIdTextField.getText().trim());
  }

  @NotNull
  @Override
  protected JComponent createEditor() {
    return myMainPanel;
  }

  /** @noinspection ALL */
  private void $$$setupUI$$$() {
    myMainPanel = new JPanel();
    // Two rows in one column. Row 0 holds the titled settings panel, and row 1 holds a vertical
    // spacer that can grow, which keeps the settings at the top.
    myMainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                      GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null,
                                                      null, null));
    final JPanel panel1 = new JPanel();
    // Inner grid of 2 rows by 3 columns. Column 0 holds the labels, column 1 the inputs, and
    // column 2 a spacer in row 0.
    panel1.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myMainPanel.add(panel1,
                    new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
    // The title comes from the key RunConfigurationEditor.configuration in the messages/PhpBundle
    // bundle. A missing bundle or key throws MissingResourceException while the form is built.
    panel1.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/PhpBundle").getString(
      "RunConfigurationEditor.configuration"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    myServerComboBox = new PhpServerComboBox();
    panel1.add(myServerComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 3, 3, null,
                                                     null, null));
    final JLabel label1 = new JBLabel();
    label1.setText("Servers:");
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null,
                                           new Dimension(46, 14), null));
    final JBLabel jBLabel1 = new JBLabel();
    jBLabel1.setText("Ide key(session id):");
    jBLabel1.setDisplayedMnemonic('D');
    // Index 1 places the underline on the "d" in "Ide", the character at position 1 of the text.
    jBLabel1.setDisplayedMnemonicIndex(1);
    panel1.add(jBLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    mySessionIdTextField = new JTextField();
    mySessionIdTextField.setText("");
    // Spans columns 1 and 2, so it reaches under the spacer. It has a preferred width of 150 and a
    // fixed vertical size.
    panel1.add(mySessionIdTextField, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                         GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                         GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final Spacer spacer1 = new Spacer();
    // This spacer wants to grow, so it takes the extra width in row 0 next to the combo box.
    panel1.add(spacer1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
  }

  /** @noinspection ALL */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same panel as createEditor.
    return myMainPanel;
  }
}
