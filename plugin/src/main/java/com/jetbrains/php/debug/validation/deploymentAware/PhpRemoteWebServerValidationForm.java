/*
 * Wraps a deployment-server combo box, placed into a panel the caller supplies, so the user can
 * pick the remote server used for web server validation. The chosen server's id is written into a
 * validation cache State by apply and read back by reset. The current selection also feeds the
 * validator built by createWebServerValidator. disposeUI releases the combo once the UI closes,
 * and the form is not meant to be used after that.
 */
package com.jetbrains.php.debug.validation.deploymentAware;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.php.debug.validation.PhpRemoteWebServerValidator;
import com.jetbrains.php.debug.validation.PhpWebServerValidationCache;
import com.jetbrains.php.debug.validation.PhpWebServerValidator;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.ui.WebServerCombo;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class PhpRemoteWebServerValidationForm {
  @NotNull private final WebServerCombo myWebServerCombo;

  public PhpRemoteWebServerValidationForm(@NotNull final Project project, @NotNull final JPanel panel, @NotNull final JLabel label) {
    myWebServerCombo = new WebServerCombo(false, -1, false);
    // Only the width is fixed, at 200 pixels; the height stays whatever the combo itself prefers.
    myWebServerCombo.setPreferredSize(new Dimension(200, myWebServerCombo.getPreferredSize().height));
    myWebServerCombo.setProject(project);
    myWebServerCombo.reset(null);
    panel.setLayout(new BorderLayout());
    panel.add(myWebServerCombo, BorderLayout.CENTER);
    // Ties the label to the combo, so the label's mnemonic moves focus to the combo.
    label.setLabelFor(myWebServerCombo);
  }

  public PhpWebServerValidator createWebServerValidator(@NotNull Project project, @NotNull JComponent parent) {
    WebServerConfig selectedServer = myWebServerCombo.getSelectedServer();
    // The selection is passed on as it is, null included; isValid tells whether a server is
    // actually chosen.
    return new PhpRemoteWebServerValidator(project, selectedServer, parent);
  }

  public void setVisible(boolean visible) {
    myWebServerCombo.setVisible(visible);
  }

  public boolean isValid() {
    return myWebServerCombo.getSelectedServer() != null;
  }

  public void apply(@NotNull final PhpWebServerValidationCache.State state) {
    final WebServerConfig server = myWebServerCombo.getSelectedServer();
    // With no selection the state keeps its previous server id and is not cleared.
    if (server != null) {
      state.setDeploymentServerId(server.getId());
    }
  }

  public void reset(@NotNull final Project project, @NotNull final PhpWebServerValidationCache.State state) {
    WebServerConfig webServerConfig = WebServersConfigManager.getInstance(project).findServer(state.getDeploymentServerId());
    // If the stored id matches no configured server, the combo keeps its current selection.
    if (webServerConfig != null) {
      myWebServerCombo.selectServer(webServerConfig);
    }
  }

  public void disposeUI() {
    // Releases the combo through the platform Disposer.
    Disposer.dispose(myWebServerCombo);
  }
}
