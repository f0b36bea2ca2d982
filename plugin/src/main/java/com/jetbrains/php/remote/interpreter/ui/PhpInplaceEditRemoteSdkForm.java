/*
 * Inline form that edits a PHP remote interpreter's connection inside a
 * PhpRemoteInterpreterComponent. When building SDK data, it takes the interpreter and helpers
 * paths from that component, and it hides its own path fields. The border is titled with the
 * connection type name. A change listener on the component refreshes the deployment warning while
 * the deployment option is selected. The inner deployment form adds a link that makes the
 * interpreter project level and hands deployment validation to the component.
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
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.labels.ActionLink;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.remote.PhpRemoteSdkBundle;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.plugins.remotesdk.ui.RemoteSdkByDeploymentForm;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInplaceEditRemoteSdkForm extends PhpCreateRemoteSdkForm implements PhpInplaceInterpreterForm {
  private final PhpRemoteInterpreterComponent myInterpreterComponent;

  public PhpInplaceEditRemoteSdkForm(@NotNull Project project, @NotNull PhpRemoteInterpreterComponent interpreterComponent) {
    super(project, interpreterComponent);
    myInterpreterComponent = interpreterComponent;

    // The warning panel is refreshed on every component state change, but only while the
    // deployment radio is selected.
    myInterpreterComponent.addListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        if (myDeploymentRadio.isSelected()) {
          myDeploymentForm.updateWarningPanel();
        }
      }
    });
  }

  @NotNull
  @Override
  protected RemoteSdkByDeploymentForm createDeploymentForm(@Nullable Project project, @NotNull Disposable disposable) {
        // Substitutes the inner form, so deployment validation and the move-interpreter link both
        // go through myInterpreterComponent.
        return new PhpRemoteSdkByDeploymentForm(project, disposable);
  }

  @Override
  protected PhpRemoteSdkAdditionalData createSdkDataInner() {
    // Builds data from the form's connection fields, then overwrites both paths with the
    // component's values. The form's own interpreter path field is hidden in init, so its value is
    // not used.
    PhpRemoteSdkAdditionalData data = super.createSdkDataInner();
    data.setInterpreterPath(myInterpreterComponent.getInterpreterPath());
    data.setHelpersPath(myInterpreterComponent.getHelpersPath());
    return data;
  }

  @NotNull
  @Override
  public String getSdkType() {
    // Calls the parent's createSdkDataInner rather than this class's override, because only the
    // connection type name is needed and the component's paths are not.
    final PhpRemoteSdkAdditionalData phpRemoteSdkAdditionalData = super.createSdkDataInner();
    return phpRemoteSdkAdditionalData.getRemoteConnectionType().getName();
  }

  @Override
  public void init(@NotNull final PhpRemoteSdkAdditionalData data) {
    super.init(data);
    // The title comes from getSdkType and so reflects the connection in the data just passed to
    // super.init.
    setBorder(IdeBorderFactory.createTitledBorder(getSdkType()));
    setTempFilesPathVisible(false);
    setInterpreterPathVisible(false);
  }

  @Override
  public List<JComponent> getAllComponents() {
    // The whole form counts as a single component for the host.
    return ContainerUtil.newArrayList((JComponent) this);
  }

  @Override
  public void disposeUI() {
      // Only the credentials form is disposed here.
      Disposer.dispose(myCredentialsForm);
  }

  /**
   * Deployment form variant that relabels the move-server link and label. It adds a link and a
   * label that share one tooltip, and the link makes the interpreter project level.
   */
  private class PhpRemoteSdkByDeploymentForm extends RemoteSdkByDeploymentForm {

    PhpRemoteSdkByDeploymentForm(@Nullable Project project, @NotNull Disposable disposable) {
      super(project, disposable);
      final String tooltip = PhpRemoteSdkBundle.message("remote.interpreter.move.interpreter.tooltip");
      final ActionLink interpreterMoveLink =
        new ActionLink(PhpRemoteSdkBundle.message("remote.interpreter.move.interpreter.action.link"), new AnAction() {
          @Override
          public void actionPerformed(@NotNull AnActionEvent e) {
            myInterpreterComponent.setIsProjectLevel();
          }
        });
      interpreterMoveLink.setToolTipText(tooltip);
      myCustomActionPanel.add(interpreterMoveLink);

      final JBLabel interpreterMoveLabel = new JBLabel(PhpRemoteSdkBundle.message("remote.interpreter.move.interpreter.label"));
      interpreterMoveLabel.setToolTipText(tooltip);
      myCustomActionPanel.add(interpreterMoveLabel);
      myDeploymentMoveServerLink.setText(PhpRemoteSdkBundle.message("remote.interpreter.move.server.action.link"));
      myDeploymentMoveServerLabel.setText(PhpRemoteSdkBundle.message("remote.interpreter.move.server.label"));
      myDeploymentLevelWarningLabel.setHtmlText(PhpRemoteSdkBundle.message("remote.interpreter.deployment.level.incompatibility"));
    }

    @Override
    public void onDeploymentUpdated(@NotNull final WebDeploymentCredentialsHolder deploymentCredentials) {
      // Any deployment change switches the connection type to web deployment; the passed
      // credentials are not read here.
      updateConnectionType(CredentialsType.WEB_DEPLOYMENT);
    }

    @Override
    public void updateCredentials(@Nullable RemoteCredentials credentials,
                                  @NotNull JLabel hostLabel,
                                  @NotNull JLabel hostUrl,
                                  @Nullable Runnable testConnectionCallBack) {
      // Shows the credentials as a reference to existing ones, using the given labels and test
      // callback.
      useReferencedCredentials(credentials, hostLabel, hostUrl, testConnectionCallBack);
    }


    @Nullable
    @Override
    public String validateDeployment(@NotNull WebServerConfig server) {
      // myInterpreterComponent is assigned only after the outer superclass constructor returns, so
      // it can still be null here. In that case null is returned, meaning no error.
      if (myInterpreterComponent != null) {
        return myInterpreterComponent.validate(server);
      }
      return null;
    }
  }
}
