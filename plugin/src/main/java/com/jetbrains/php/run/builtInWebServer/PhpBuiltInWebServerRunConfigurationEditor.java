/*
 * Edits the built-in web server settings in a single vertically stacked panel. resetEditorFrom
 * copies the configuration's Settings into the host, port, document root and router fields.
 * applyEditorTo copies the fields back into the same Settings object. The interpreter part is
 * handled by a nested command-line editor that works on the same settings' command-line settings.
 * The router script field is enabled only while its checkbox is ticked.
 */
package com.jetbrains.php.run.builtInWebServer;

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.run.PhpCommandLineConfigurationEditor;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/**
 * Settings editor for the built-in web server configuration: host, port, document root, the optional router script and
 * the shared interpreter command line editor.
 */
public class PhpBuiltInWebServerRunConfigurationEditor extends SettingsEditor<PhpBuiltInWebServerConfiguration> {
  private final JPanel myMainPanel = new JPanel();
  private final JTextField myHostField = new JTextField();
  private final JTextField myPortField = new JTextField();
  private final TextFieldWithBrowseButton myDocumentRootField = new TextFieldWithBrowseButton();
  private final JCheckBox myUseRouterScriptCheckBox = new JCheckBox(PhpBundle.message("PhpBuiltInWebServerRunConfigurationEditor.use.router.script"));
  private final TextFieldWithBrowseButton myRouterScriptField = new TextFieldWithBrowseButton();
  private final PhpCommandLineConfigurationEditor myCommandLineConfigurationEditor = new PhpCommandLineConfigurationEditor();

  public PhpBuiltInWebServerRunConfigurationEditor(@NotNull Project project) {
    // The document root browser accepts a single folder, while the router script browser below
    // accepts a single file and no jars.
    myDocumentRootField.addBrowseFolderListener(null, null, project, FileChooserDescriptorFactory.createSingleFolderDescriptor());
    myRouterScriptField.addBrowseFolderListener(null, null, project, FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor());
    // This listener runs only on user clicks. setSelected does not fire action events, so
    // resetEditorFrom sets the enabled state itself.
    myUseRouterScriptCheckBox.addActionListener(e -> myRouterScriptField.setEnabled(myUseRouterScriptCheckBox.isSelected()));
    myCommandLineConfigurationEditor.init(project);
    // BoxLayout along Y stacks the components top to bottom in the order they are added below, so
    // each label sits directly above its field.
    myMainPanel.setLayout(new BoxLayout(myMainPanel, BoxLayout.Y_AXIS));
    myMainPanel.add(new JLabel(PhpBundle.message("PhpBuiltInWebServerRunConfigurationEditor.host")));
    myMainPanel.add(myHostField);
    myMainPanel.add(new JLabel(PhpBundle.message("PhpBuiltInWebServerRunConfigurationEditor.port")));
    myMainPanel.add(myPortField);
    myMainPanel.add(new JLabel(PhpBundle.message("PhpBuiltInWebServerRunConfigurationEditor.document.root")));
    myMainPanel.add(myDocumentRootField);
    myMainPanel.add(myUseRouterScriptCheckBox);
    myMainPanel.add(myRouterScriptField);
    myMainPanel.add(myCommandLineConfigurationEditor.getRootComponent());
  }

  @Override
  protected void resetEditorFrom(@NotNull PhpBuiltInWebServerConfiguration configuration) {
    PhpBuiltInWebServerConfiguration.Settings settings = configuration.getSettings();
    myHostField.setText(settings.getHost());
    // The stored int is shown as plain text, so a port saved as -1 from an earlier invalid entry
    // reappears as "-1".
    myPortField.setText(String.valueOf(settings.getPort()));
    myDocumentRootField.setText(settings.getDocumentRoot());
    myUseRouterScriptCheckBox.setSelected(settings.isUseRouterScript());
    // The router path is shown even when the checkbox is off. It stays in a disabled field and is
    // written back by applyEditorTo, so unticking keeps the path.
    myRouterScriptField.setText(settings.getRouterScript());
    myRouterScriptField.setEnabled(settings.isUseRouterScript());
    myCommandLineConfigurationEditor.resetEditorFrom(settings.getCommandLineSettings());
  }

  /** A port that is not a number is stored as -1, which checkConfiguration rejects. */
  @Override
  protected void applyEditorTo(@NotNull PhpBuiltInWebServerConfiguration configuration) throws ConfigurationException {
    PhpBuiltInWebServerConfiguration.Settings settings = configuration.getSettings();
    // The host is stored exactly as typed, without the trimming the port gets.
    settings.setHost(myHostField.getText());
    // Surrounding spaces are trimmed before parsing, so " 8080 " is stored as 8080, while "80a"
    // fails to parse and falls back to -1.
    settings.setPort(StringUtil.parseInt(myPortField.getText().trim(), -1));
    settings.setDocumentRoot(myDocumentRootField.getText());
    settings.setUseRouterScript(myUseRouterScriptCheckBox.isSelected());
    settings.setRouterScript(myRouterScriptField.getText());
    myCommandLineConfigurationEditor.applyEditorTo(settings.getCommandLineSettings());
  }

  @Override
  @NotNull
  protected JComponent createEditor() {
    // The panel built in the constructor is returned as is, so every call yields the same
    // component.
    return myMainPanel;
  }
}
