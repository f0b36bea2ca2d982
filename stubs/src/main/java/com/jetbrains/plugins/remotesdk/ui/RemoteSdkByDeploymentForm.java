// Stand-in for the remote SDK plugin's RemoteSdkByDeploymentForm: the part of the remote SDK form
// that picks a deployment server, with room for a language's own links and a level warning.
// Nothing is drawn here.
package com.jetbrains.plugins.remotesdk.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.WebDeploymentCredentialsHolder;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.labels.ActionLink;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class RemoteSdkByDeploymentForm extends JPanel {
  protected final Project myProject;
  protected final JPanel myCustomActionPanel = new JPanel();
  protected final ActionLink myDeploymentMoveServerLink = new ActionLink("", null);
  protected final JBLabel myDeploymentMoveServerLabel = new JBLabel();
  protected final JBLabel myDeploymentLevelWarningLabel = new JBLabel();

  public RemoteSdkByDeploymentForm(Project project, Disposable disposable) {
    myProject = project;
  }

  // Shows the level warning when the chosen server doesn't suit the SDK; no server is chosen here.
  public void updateWarningPanel() {
  }

  public void onDeploymentUpdated(WebDeploymentCredentialsHolder deploymentCredentials) {
  }

  public void updateCredentials(RemoteCredentials credentials, JLabel hostLabel, JLabel hostUrl, Runnable testConnectionCallBack) {
  }

  // Shows the host of credentials that the server refers to.
  protected void useReferencedCredentials(RemoteCredentials credentials, JLabel hostLabel, JLabel hostUrl, Runnable testConnectionCallBack) {
    hostUrl.setText(credentials == null ? "" : credentials.getHost() + ":" + credentials.getPort());
  }

  public String validateDeployment(WebServerConfig server) {
    return null;
  }
}
