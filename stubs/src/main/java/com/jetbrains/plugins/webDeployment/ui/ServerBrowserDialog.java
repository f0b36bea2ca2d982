// Stand-in for the deployment plugin's ServerBrowserDialog: browses the files of a deployment
// server. Nothing is shown here; no path is chosen.
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import javax.swing.JComponent;

public class ServerBrowserDialog extends DialogWrapper {
  public ServerBrowserDialog(java.awt.Component parent, Object server, String initialPath, boolean foldersOnly) {
    super(parent, true);
  }

  @Override
  protected JComponent createCenterPanel() {
    return null;
  }

  public WebServerConfig.RemotePath getPath() {
    return null;
  }
}
