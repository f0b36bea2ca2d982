/*
 * Builds the editing form for a PHP interpreter that runs through Docker Compose. It puts a
 * generic remote-interpreter edit form together with a lifecycle panel that chooses between
 * starting a new container and connecting to an existing one. The constructor reads the saved
 * start command from the SDK's type data to preset the panel. When SDK data is created, the inner
 * form's result gets new type data that carries the selected command. Validation, connection-type
 * checks, enabling and disposal go only to the inner form.
 */
package com.jetbrains.php.remote.docker.compose;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteSdkException;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkTypeData;
import com.jetbrains.php.remote.interpreter.ui.PhpInplaceEditRemoteSdkForm;
import com.jetbrains.php.remote.interpreter.ui.PhpInplaceInterpreterForm;
import com.jetbrains.php.remote.interpreter.ui.PhpRemoteInterpreterComponent;

import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class PhpDockerComposeInterpreterForm implements PhpInplaceInterpreterForm {
  @NotNull
  private final PhpDockerComposeLifecycle myLifecycle;
  @NotNull
  private final PhpInplaceEditRemoteSdkForm myInterpreterForm;

  public PhpDockerComposeInterpreterForm(@NotNull Project project,
                                         @NotNull PhpRemoteSdkAdditionalData data,
                                         @NotNull PhpRemoteInterpreterComponent interpreterComponent) {
    myInterpreterForm = new PhpInplaceEditRemoteSdkForm(project, interpreterComponent);
    PhpRemoteSdkTypeData typeData = data.getTypeData();
    // Falls back to RUN when the type data is null or of another kind, because instanceof is false
    // in both cases. This happens, for example, with data first saved under a different connection
    // type.
    PhpDockerComposeStartCommand startCommand =
      typeData instanceof PhpDockerComposeTypeData ? ((PhpDockerComposeTypeData)typeData).getCommand()
                                                   : PhpDockerComposeStartCommand.RUN;
    myLifecycle = new PhpDockerComposeLifecycle(startCommand);
  }

  @Override
  public void init(PhpRemoteSdkAdditionalData data) {
    myInterpreterForm.init(data);
    // The titled border is added here rather than in the constructor, so the lifecycle panel only
    // gets its title once the form has been initialised with data.
    myLifecycle.getMainPanel().setBorder(IdeBorderFactory.createTitledBorder("Lifecycle"));
  }

  @Override
  public List<JComponent> getAllComponents() {
    // The interpreter form comes first and the lifecycle panel second, so the caller lays out the
    // lifecycle options after the connection settings.
    return ContainerUtil.newArrayList(myInterpreterForm, myLifecycle.getMainPanel());
  }

  @Override
  public PhpRemoteSdkAdditionalData createSdkData() throws RemoteSdkException {
    PhpRemoteSdkAdditionalData sdkData = myInterpreterForm.createSdkData();
    // This replaces any type data the inner form set, so the saved command is whichever radio
    // button is selected when this is called.
    sdkData.setTypeData(new PhpDockerComposeTypeData(myLifecycle.getStartCommand()));
    return sdkData;
  }

  @Override
  public ValidationInfo validateRemoteInterpreter() {
    return myInterpreterForm.validateRemoteInterpreter();
  }

  @Override
  public boolean isConnectionTypeSupported(CredentialsType type) {
    return myInterpreterForm.isConnectionTypeSupported(type);
  }

  @Override
  public void setEnabled(boolean remoteLifecyclePanelEnabled) {
    // Only the inner form is toggled. The lifecycle radio buttons keep their enabled state.
    myInterpreterForm.setEnabled(remoteLifecyclePanelEnabled);
  }

  @Override
  public void disposeUI() {
    myInterpreterForm.disposeUI();
  }
}
