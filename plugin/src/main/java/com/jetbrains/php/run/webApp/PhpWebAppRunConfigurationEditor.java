/*
 * Swing editor for the web-app run configuration. The constructor wires the server combo, HTTPS
 * checkbox and start-URL field so that any change recomputes a preview URL, and it makes that
 * preview a hyperlink that opens in the selected browser. resetEditorFrom copies the settings into
 * the controls, and applyEditorTo copies them back. applyEditorTo also saves the instructions
 * row's expanded state in the project-wide debug configuration. The server combo is disposed with
 * the editor, and disposeEditor removes the hyperlink listener.
 */
package com.jetbrains.php.run.webApp;

import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.ide.browsers.BrowserSelector;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.DocumentAdapter;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;

import org.jetbrains.annotations.NotNull;

public class PhpWebAppRunConfigurationEditor extends SettingsEditor<PhpWebAppRunConfiguration> {
  /**
   * Its component is embedded in the panel, and its selection is used both when applying settings
   * and when the preview link is clicked.
   */
  private final BrowserSelector myBrowserSelector = new BrowserSelector();
  private final Project myProject;
  private final PhpWebAppRunConfigurationPanel content;

  public PhpWebAppRunConfigurationEditor(@NotNull Project project) {
    this.myProject = project;
    content = new PhpWebAppRunConfigurationPanel(myBrowserSelector.getMainComponent());
    // Registers the combo as a child disposable, so it is disposed together with this editor.
    Disposer.register(this, content.myServerComboBox);
    // The expanded state is a project-wide setting, not a per-configuration one, and applyEditorTo
    // writes it back.
    content.instructionsRow.setExpanded(PhpProjectDebugConfiguration.getInstance(project).getState().isShowPreConfigInWebPage());
    content.myServerComboBox.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        updateResultUrl();
      }
    });
    content.myIsHTTPSCheckBox.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        updateResultUrl();
      }
    });
    final Document startUrlDoc = content.myStartUrlTextField.getDocument();
    startUrlDoc.addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull final DocumentEvent e) {
        updateResultUrl();
      }
    });
    // Assigned here so disposeEditor can remove the same instance later.
    myHyperlinkListener = new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only click activation opens the browser; hover enter and exit events are ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          BrowserLauncher.getInstance()
            .browse(content.myResultUrl.getOriginalText(), myBrowserSelector.getSelected(), myProject);
        }
      }
    };
    content.myResultUrl.addHyperlinkListener(myHyperlinkListener);
  }

  @Override
  protected void resetEditorFrom(@NotNull PhpWebAppRunConfiguration configuration) {
    PhpWebAppRunConfiguration.Settings settings = configuration.getSettings();
    content.myServerComboBox.reset(myProject, settings.getServerName());
    myBrowserSelector.setSelected(settings.getBrowser());
    content.myStartUrlTextField.setText(settings.getStartUrl());
    content.myIsHTTPSCheckBox.setSelected(settings.isHTTPS());
  }

  @Override
  protected void applyEditorTo(@NotNull PhpWebAppRunConfiguration configuration) throws ConfigurationException {
    PhpWebAppRunConfiguration.Settings settings = configuration.getSettings();
    settings.setServerName(content.myServerComboBox.getSelectedServerName());
    // The start URL is stored trimmed, while the preview uses the untrimmed field text.
    settings.setStartUrl(content.myStartUrlTextField.getText().trim());
    settings.setBrowser(myBrowserSelector.getSelected());
    settings.setHTTPS(content.myIsHTTPSCheckBox.isSelected());

    PhpProjectDebugConfiguration.getInstance(myProject).getState()
      .setShowPreConfigInWebPage(content.instructionsRow.getExpanded());
  }

  /**
   * Shows the preview only when a server is selected and its checkConfiguration passes. With no
   * server selected, or when the check throws, control falls through to hide the link.
   */
  private void updateResultUrl() {
    final String startUrlText = content.myStartUrlTextField.getText();
    final PhpServer selectedServer = content.myServerComboBox.getSelectedServer();
    if (selectedServer != null) {
      try {
        selectedServer.checkConfiguration(myProject);
        final String hostname = selectedServer.getHost();
        content.myResultUrl.setVisible(true);
        content.myResultUrl.setText(
          PhpDebugUtil.createUrl(hostname, selectedServer.getPort(), content.myIsHTTPSCheckBox.isSelected() ? "https" : "http",
                                 startUrlText));
        // Returning here skips the hide step below, which runs only on the null-server or
        // failed-check paths.
        return;
      }
      catch (RuntimeConfigurationException ignored) {
      }
    }
    content.myResultUrl.setVisible(false);
  }

  @Override
  @NotNull
  protected JComponent createEditor() {
    return content.panel;
  }

  @Override
  protected void disposeEditor() {
    // Removes the listener added in the constructor.
    content.myResultUrl.removeHyperlinkListener(myHyperlinkListener);
  }

  final HyperlinkListener myHyperlinkListener;
}
