// Stand-in for the remote SDK plugin's CreateRemoteSdkForm: the form that picks how a remote SDK is
// reached (SSH, Vagrant, deployment server) and its interpreter path. Nothing is drawn here; the
// form keeps the chosen type and credentials; the paths stay empty as nobody types them.
package com.jetbrains.plugins.remotesdk.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remote.ext.CredentialsCase;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

public abstract class CreateRemoteSdkForm<T extends RemoteSdkAdditionalData> extends JPanel {
  protected final Project myProject;
  protected final RemoteSdkEditorContainer myParentContainer;
  protected final JRadioButton myDeploymentRadio = new JRadioButton();
  protected final Disposable myCredentialsForm = () -> {};
  protected final RemoteSdkByDeploymentForm myDeploymentForm;
  private CredentialsType<?> myConnectionType = CredentialsType.SSH_HOST;
  private Object myCredentials = CredentialsType.SSH_HOST.createCredentials();
  private final String myInterpreterPath = "";
  private final String myHelpersPath = "";
  private boolean myInterpreterPathVisible = true;

  protected CreateRemoteSdkForm(Project project, RemoteSdkEditorContainer parentContainer) {
    myProject = project;
    myParentContainer = parentContainer;
    myDeploymentForm = createDeploymentForm(project, myCredentialsForm);
  }

  protected RemoteSdkByDeploymentForm createDeploymentForm(Project project, Disposable disposable) {
    return new RemoteSdkByDeploymentForm(project, disposable);
  }

  // A new SDK data of the language, with what the form holds.
  protected abstract T createSdkDataInner();

  public T createSdkData() throws RemoteSdkException {
    return createSdkDataInner();
  }

  // Reads the connection type and credentials of the data.
  @SuppressWarnings("unchecked")
  public void init(T data) {
    for (CredentialsType<?> type : com.intellij.remote.ext.CredentialsManager.getInstance().getAllTypes()) {
      data.switchOnConnectionType(new CredentialsCase<Object>() {
        @Override
        public CredentialsType<Object> getType() {
          return (CredentialsType<Object>)type;
        }

        @Override
        public void process(Object credentials) {
          myConnectionType = type;
          myCredentials = credentials;
        }
      });
    }
    myDeploymentRadio.setSelected(myConnectionType == CredentialsType.WEB_DEPLOYMENT);
  }

  // Puts the chosen connection's credentials into the data.
  @SuppressWarnings("unchecked")
  protected void saveRemoteSdkData(T data) {
    data.setCredentials(((CredentialsType<Object>)myConnectionType).getCredentialsKey(), myCredentials);
  }

  public void updateConnectionType(CredentialsType<?> type) {
    if (type != myConnectionType) {
      myConnectionType = type;
      myCredentials = type.createCredentials();
    }
    myDeploymentRadio.setSelected(type == CredentialsType.WEB_DEPLOYMENT);
  }

  public String getSdkType() {
    return myConnectionType.getName();
  }

  public boolean isConnectionTypeSupported(CredentialsType type) {
    return com.intellij.remote.ext.CredentialsManager.getInstance().getAllTypes().contains(type);
  }

  public ValidationInfo validateRemoteInterpreter() {
    return myInterpreterPathVisible && myInterpreterPath.isEmpty() ? new ValidationInfo("Interpreter path is not set", this) : null;
  }

  public String getInterpreterPath() {
    return myInterpreterPath;
  }

  public String getHelpersPath() {
    return myHelpersPath;
  }

  public void setInterpreterPathVisible(boolean visible) {
    myInterpreterPathVisible = visible;
  }

  public void setTempFilesPathVisible(boolean visible) {
  }
}
