/*
 * Remote SDK form for editing an interpreter in place. The interpreter and helpers paths come from
 * a PhpRemoteInterpreterComponent rather than from the form's own fields. After init() the
 * temp-files and interpreter path fields are hidden. The deployment subform is replaced with one
 * that adds a link for moving the interpreter to project level and uses PHP wording. Component
 * change events refresh the deployment warning panel.
 */
package com.jetbrains.php.remote.interpreter.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.WebDeploymentCredentialsHolder;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.labels.ActionLink;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.plugins.remotesdk.ui.RemoteSdkByDeploymentForm;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInplaceEditRemoteSdkForm extends PhpCreateRemoteSdkForm {

  /**
   * This component supplies both paths and receives the move-to-project-level request. The
   * deployment subform also uses it to validate servers.
   */
  private final PhpRemoteInterpreterComponent myInterpreterComponent;

  public PhpInplaceEditRemoteSdkForm(@NotNull final Project project,
                                     @NotNull final PhpRemoteInterpreterComponent interpreterComponent) {
    super(project, interpreterComponent);
    myInterpreterComponent = interpreterComponent;
    // The warning is refreshed only while the deployment radio button is selected. Other
    // connection types ignore component changes.
    myInterpreterComponent.addListener(new ChangeListener() {
      public void stateChanged(final ChangeEvent e) {
        if (myDeploymentRadio.isSelected()) {
          myDeploymentForm.updateWarningPanel();
        }
      }
    });
  }

  @NotNull
  @Override
  protected RemoteSdkByDeploymentForm createDeploymentForm(@Nullable Project project, @NotNull Disposable disposable) {
    // Substitutes the inner subclass below for the base deployment form.
    return new PhpRemoteSdkByDeploymentForm(project, disposable);
  }

  @Override
  protected PhpRemoteSdkAdditionalData createSdkDataInner() {
    // The base form builds the data first. Both paths are then overwritten with the component's
    // values, so the component's paths win over anything the base form put there.
    PhpRemoteSdkAdditionalData data = super.createSdkDataInner();
    data.setInterpreterPath(myInterpreterComponent.getInterpreterPath());
    data.setHelpersPath(myInterpreterComponent.getHelpersPath());
    return data;
  }

  public void init(@NotNull PhpRemoteSdkAdditionalData data) {
    super.init(data);
    // These calls run after super.init(data), so their visibility settings are the last ones
    // applied. The interpreter path is not edited here because it comes from the component.
    setTempFilesPathVisible(false);
    setInterpreterPathVisible(false);
  }

  @Override
  protected void disposeUI() {
    // The credentials form is released through Disposer when the UI is torn down.
    Disposer.dispose(myCredentialsForm);
  }

  /**
   * Deployment subform. It appends a move-interpreter link and label to the custom action panel
   * and relabels the inherited server-move link, label and deployment-level warning with PHP
   * messages.
   */
  private class PhpRemoteSdkByDeploymentForm extends RemoteSdkByDeploymentForm {
    public PhpRemoteSdkByDeploymentForm(@Nullable Project project, @NotNull Disposable disposable) {
      super(project, disposable);

      // The link and the label share one tooltip, so hovering either shows the same explanation.
      String moveTooltip = PhpBundle.message("remote.interpreter.move.interpreter.tooltip");
      ActionLink interpreterMoveLink = new ActionLink(PhpBundle.message("remote.interpreter.move.interpreter.action.link"), new AnAction() {
        public void actionPerformed(AnActionEvent e) {
          // Clicking the link asks the component to make the interpreter project-level.
          myInterpreterComponent.setIsProjectLevel();
        }
      });
      interpreterMoveLink.setToolTipText(moveTooltip);
      myCustomActionPanel.add(interpreterMoveLink);

      JBLabel label = new JBLabel(PhpBundle.message("remote.interpreter.move.interpreter.label"));
      label.setToolTipText(moveTooltip);
      myCustomActionPanel.add(label);

      myDeploymentMoveServerLink.setText(PhpBundle.message("remote.interpreter.move.server.action.link"));
      myDeploymentMoveServerLabel.setText(PhpBundle.message("remote.interpreter.move.server.label"));
      myDeploymentLevelWarningLabel.setText(PhpBundle.message("remote.interpreter.deployment.level.incompatibility"));
    }

    @Override
    public void onDeploymentUpdated(@NotNull WebDeploymentCredentialsHolder deploymentCredentials) {
      // A deployment update switches the connection type to web deployment. The passed credentials
      // holder is not read here.
      updateConnectionType(CredentialsType.WEB_DEPLOYMENT);
    }

    @Override
    public void updateCredentials(@Nullable RemoteCredentials credentials,
                                  @NotNull JLabel hostLabel,
                                  @NotNull JLabel hostUrl,
                                  @Nullable Runnable testConnectionCallBack) {
      useReferencedCredentials(credentials, hostLabel, hostUrl, testConnectionCallBack);
    }

    @Nullable
    @Override
    public String validateDeployment(@NotNull WebServerConfig server) {
      // The base validation message is returned only when the component exists and rejects the
      // server. If the component accepts the server, or is null, the result is null and no message
      // is produced.
      if (myInterpreterComponent != null && !myInterpreterComponent.validate(server)) {
        return super.validateDeployment(server);
      }
      return null;
    }
  }
}
