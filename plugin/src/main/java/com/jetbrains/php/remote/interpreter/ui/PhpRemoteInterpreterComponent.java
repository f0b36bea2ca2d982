/*
 * Edits a remote PHP interpreter in the interpreter settings UI by placing a connection-specific
 * form above the base interpreter panel. Whenever an operation needs the current settings, the
 * form is turned into fresh remote SDK data stamped with the stored interpreter id. That data
 * drives phpinfo reloads, remote command runs, opening remote configuration files, modification
 * checks and apply. Deployment-configuration validation and its change listeners go to a validator
 * built with the project-level flag, and the form's UI is released through a disposable when UI
 * resources are disposed.
 */
package com.jetbrains.php.remote.interpreter.ui;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.remote.RemoteSdkException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpConfigurationFileAction;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpreterComponent;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.phpInfo.PhpInfoUtil;
import com.jetbrains.php.config.phpInfo.PhpNonPersistedInfo;
import com.jetbrains.php.remote.PhpRemoteInterpreterManagerImpl;
import com.jetbrains.php.remote.PhpRemoteProcessManager;
import com.jetbrains.php.remote.PhpRemoteSdkBundle;
import com.jetbrains.php.remote.PhpRemoteTransfer;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.ui.ResultMessage;
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil;
import com.jetbrains.plugins.remotesdk.ui.RemoteSdkEditorContainer;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoteInterpreterComponent extends PhpInterpreterComponent implements RemoteSdkEditorContainer {
  private static final Logger LOG = Logger.getInstance(PhpRemoteInterpreterComponent.class);

  private final Project myProject;
  private final String myInterpreterId;
  private String myInterpreterName;
  private final PhpInplaceInterpreterForm myInterpreterForm;
  private final String myHelpersPath;
  private final PhpDeploymentConfigurationValidator myValidator;
  /**
   * Disposing this releases the form's UI. It is disposed from disposeUIResources and handed out
   * by getDisposable.
   */
  private final Disposable myDisposable = new Disposable() {
    public void dispose() {
      if (myInterpreterForm != null) {
        myInterpreterForm.disposeUI();
      }
    }
  };

  /**
   * Identifier, helpers path and validator are set before the form is built, because the form
   * receives this component. init runs last, so myProject is already assigned when the overridden
   * init reads the phpinfo cache.
   */
  public PhpRemoteInterpreterComponent(@NotNull Project project, @NotNull PhpRemoteSdkAdditionalData remoteSdkAdditionalData,
                                       @NotNull String interpreterName) {
    super(project, remoteSdkAdditionalData);
    myProject = project;
    myHelpersPath = remoteSdkAdditionalData.getHelpersPath();
    myInterpreterId = remoteSdkAdditionalData.getInterpreterId();
    // myIsProjectLevel is inherited, so it can only be read after the super constructor has run.
    myValidator = new PhpDeploymentConfigurationValidator(myIsProjectLevel);
    myInterpreterForm = newSdkForm(myProject, remoteSdkAdditionalData);

    init(interpreterName);
  }

  @NotNull
  private PhpInplaceInterpreterForm newSdkForm(@NotNull Project project, @NotNull PhpRemoteSdkAdditionalData sdkAdditionalData) {
    // Asks the process manager chosen for this SDK data's connection for a matching form. On
    // ExecutionException it logs a warning and falls back to the generic in-place edit form, so
    // construction does not fail here.
    try {
      return PhpRemoteProcessManager.getInstance(sdkAdditionalData).newSdkForm(project, sdkAdditionalData, this);
    }
    catch (ExecutionException e) {
      LOG.warn(e);
    }

    return new PhpInplaceEditRemoteSdkForm(project, this);
  }

  @Override
  protected void init(@NotNull String interpreterName) {
    super.init(interpreterName);
    myInterpreterName = interpreterName;
    // Seeds the last loaded phpinfo from the per-project cache, keyed by interpreter name. The
    // non-persisted part is not taken from that cache, so it starts as null.
    myLastLoadedInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(myProject).getPhpInfo(interpreterName);
    myLastLoadedNonPersistedInfo = null;
  }

  @Override
  public JPanel getMainPanel() {
    // The arguments are top alignment, zero gaps, horizontal fill on and vertical fill off. Form
    // components stack at full width, and the base panel is added last, below them.
    final JPanel result = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.TOP, 0, 0, true, false));
    final List<JComponent> components = myInterpreterForm.getAllComponents();
    for (JComponent component : components) {
      result.add(component);
    }

    result.add(super.getMainPanel());

    return result;
  }

  @Override
  protected boolean canReloadPhpInfo() {
    return true;
  }

  @NotNull
  @Override
  protected ResultMessage reloadPhpInfo() {
    final PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
    // Without the remote interpreter manager, the reload stops here with an error message and
    // leaves the last loaded info unchanged.
    if (remoteInterpreterManager == null) {
      return new ResultMessage("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.", MessageType.ERROR);
    }
    try {
      // createSdkData wraps a RemoteSdkException in a RuntimeException, which the generic catch
      // below turns into an error message.
      PhpRemoteSdkAdditionalData sdkAdditionalData = createSdkData();
      final Pair<PhpInfo, PhpNonPersistedInfo> info = PhpInfoUtil
        .getWholePhpInfo(myProject, sdkAdditionalData.getInterpreterPath(), sdkAdditionalData, getConfigurationOption(),
                         myMainPanel);
      myLastLoadedInfo = info.getFirst();
      myLastLoadedNonPersistedInfo = info.getSecond();
      resetPhpInfo();
      return new ResultMessage(PhpBundle.message("PhpInterpreterConfigurable.updated.phpinfo"), MessageType.INFO);
    }
    catch (Exception e) {
      LOG.warn("Can not update phpinfo", e);

      // On failure both infos are cleared and the display is reset, so phpinfo from an earlier
      // load is not shown as current. If the exception has no message, the bundled error text is
      // used.
      myLastLoadedInfo = null;
      myLastLoadedNonPersistedInfo = null;
      resetPhpInfo();
      final String errorMessage =
        StringUtil.notNullize(e.getMessage(), PhpBundle.message("PhpInterpreterConfigurable.can.not.updated.phpinfo"));

      return new ResultMessage(errorMessage, MessageType.ERROR);
    }
  }

  @Nullable
  @Override
  protected PhpConfigurationFileAction createOpenFileAction() {
    final PhpRemoteSdkAdditionalData sdkAdditionalData = createSdkData();
    // The action is only offered when the current connection supports remote browsing. run()
    // builds the SDK data again, so form edits made after this check are still used.
    if (!PhpRemoteInterpreterManagerImpl.supportRemoteBrowseAction(sdkAdditionalData)) {
      return null;
    }

    return new PhpConfigurationFileAction("Open in Editor") {
      @Override
      public void run(@Nullable String path) {
        if (StringUtil.isEmpty(path)) {
          return;
        }
        try {
          final PhpRemoteSdkAdditionalData data = createSdkData();
          final RemoteSdkCredentials credentials = data.getRemoteSdkCredentials(myProject, false);
          // The transfer only starts if the connection test succeeds. A failed test does nothing
          // further here.
          if (RemoteSdkUtil.testConnection(myMainPanel, credentials, false)) {
            final PhpRemoteTransfer transfer = new PhpRemoteTransfer(myProject, null, credentials);
            transfer.editRemoteFile(myInterpreterName, path);
          }
        }
        catch (InterruptedException e) {
          // An interruption is only logged, while an ExecutionException is also shown to the user
          // in a dialog.
          LOG.warn("Can not open remote file by path '" + path + "'", e);
        }
        catch (ExecutionException e) {
          LOG.warn("Can not open remote file by path '" + path + "'", e);
          showErrorDialog(e.getMessage());
        }
      }

      private void showErrorDialog(@Nullable String message) {
        final String errorMessageTitle = PhpRemoteSdkBundle.message("remote.interpreter.open.remote.file.title");
        final String errorMessageText = PhpRemoteSdkBundle.message("remote.interpreter.can.not.open.remote.file", message);
        // The dialog is anchored to the first form component, or to the project when the form has
        // no components.
        final List<JComponent> components = myInterpreterForm.getAllComponents();
        if (components.isEmpty()) {
          Messages.showErrorDialog(myProject, errorMessageText, errorMessageTitle);
        } else {
          Messages.showErrorDialog(components.get(0), errorMessageText, errorMessageTitle);
        }
      }
    };
  }

  @Nullable
  @Override
  protected ProcessOutput executeCommand(@NotNull String caption, @NotNull String command) throws ExecutionException {
    final PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
    // executeCommand expects the remote manager to be present and does not recheck it at runtime.
    // The command line is the interpreter path followed by the command as one argument.
    // Interruption yields a null output.
    assert remoteInterpreterManager != null;
    try {
      PhpRemoteSdkAdditionalData sdkAdditionalData = createSdkData();
      final GeneralCommandLine commandLine = new GeneralCommandLine(sdkAdditionalData.getInterpreterPath(), command);
      return remoteInterpreterManager
        .getProcessOutput(myProject, sdkAdditionalData, commandLine, caption, myMainPanel);
    }
    catch (InterruptedException e) {
      return null;
    }
  }

  @NotNull
  private PhpRemoteSdkAdditionalData createSdkData() {
    final PhpRemoteSdkAdditionalData sdkAdditionalData;
    try {
      // The form builds new SDK data from its current fields. A RemoteSdkException is logged as an
      // error and rethrown unchecked, so callers do not declare it.
      sdkAdditionalData = myInterpreterForm.createSdkData();
    }
    catch (RemoteSdkException e) {
      LOG.error(e);
      throw new RuntimeException(e);
    }
    // The id is copied onto the new data so it refers to the same interpreter as the one being
    // edited.
    sdkAdditionalData.setInterpreterId(myInterpreterId);
    return sdkAdditionalData;
  }

  @Override
  protected String getInterpreterPath(@NotNull String interpreterName,
                                      @NotNull PhpSdkAdditionalData sdkData,
                                      @NotNull PhpInterpreter interpreter) {
    // Data that is not remote SDK data yields an empty path.
    return sdkData instanceof PhpRemoteSdkAdditionalData ? ((PhpRemoteSdkAdditionalData)sdkData).getInterpreterPath() : "";
  }

  @Override
  protected String getNewFullInterpreterPath() throws RemoteSdkException {
    // The full path is the SDK id of data freshly built from the form, so it follows unapplied
    // edits.
    return myInterpreterForm.createSdkData().getSdkId();
  }

  @Override
  public void reset(@NotNull String interpreterName, @NotNull PhpSdkAdditionalData sdkData, @NotNull PhpInterpreter interpreter) {
    // Only remote SDK data is loaded into the form. The base reset runs in every case.
    if (sdkData instanceof PhpRemoteSdkAdditionalData) {
      myInterpreterForm.init((PhpRemoteSdkAdditionalData)sdkData);
    }
    super.reset(interpreterName, sdkData, interpreter);
  }

  @NotNull
  @Override
  protected String getPresentableInterpreterPath(@NotNull String interpreterName,
                                                 @NotNull PhpSdkAdditionalData sdkData,
                                                 @NotNull PhpInterpreter interpreter) {
    return StringUtil.notNullize(getInterpreterPath(interpreterName, sdkData, interpreter));
  }

  @Override
  public void apply(@NotNull PhpInterpreter interpreter) throws RemoteSdkException, ConfigurationException {
    // Validation runs first; on a problem, a ConfigurationException carries its message and
    // nothing is copied. Otherwise the form data is copied into the held SDK data before the base
    // apply, which therefore sees the new values.
    final ValidationInfo validationInfo = myInterpreterForm.validateRemoteInterpreter();
    if (validationInfo != null) {
      throw new ConfigurationException(validationInfo.message);
    }

    PhpRemoteSdkAdditionalData data = myInterpreterForm.createSdkData();
    data.copyToRemote((PhpRemoteSdkAdditionalData)mySdkAdditionalData);

    super.apply(interpreter);
  }

  @Override
  protected String getInterpreterPath() {
    // Reads the path text field, unlike the three-argument overload, which reads the SDK data.
    return myPathTextField.getText();
  }

  @Override
  protected String getHelpersPath() {
    return myHelpersPath;
  }

  @Override
  @Nullable
  public String validate(@NotNull WebServerConfig config) {
    return myValidator.validate(config);
  }

  @Override
  public void setIsProjectLevel() {
    myValidator.setIsProjectLevel();
  }

  @Override
  public void addListener(@NotNull final ChangeListener changeListener) {
    myValidator.addListener(changeListener);
  }

  @Override
  public boolean isModified(@NotNull String interpreterName, @NotNull PhpSdkAdditionalData sdkData, @NotNull PhpInterpreter interpreter) {
    // An unsupported connection type is never reported as modified. Otherwise the stored path is
    // compared with the text field, then the whole stored data with data built from the form. A
    // form build error is only logged at debug level, and the base check decides.
    if (!isSdkSupported(mySdkAdditionalData)) {
      return false;
    }

    if (!StringUtil.equals(((PhpRemoteSdkAdditionalData)mySdkAdditionalData).getInterpreterPath(), getInterpreterPath())) {
      return true;
    }

    try {
      if (!mySdkAdditionalData.equals(myInterpreterForm.createSdkData())) {
        return true;
      }
    }
    catch (RemoteSdkException e) {
      LOG.debug(e);
    }

    return super.isModified(interpreterName, sdkData, interpreter);
  }

  @Override
  protected boolean isSdkSupported(PhpSdkAdditionalData sdkData) {
    // Support depends only on whether the form handles the data's connection type; the argument is
    // expected to be remote SDK data.
    return myInterpreterForm.isConnectionTypeSupported(((PhpRemoteSdkAdditionalData)sdkData).getRemoteConnectionType());
  }

  @Override
  protected void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Both the base fields and the connection form follow the same enabled state.
    myInterpreterForm.setEnabled(enabled);
  }

  @Override
  public void disposeUIResources() {
    if (myDisposable != null) {
      // The form UI is released before the base class frees its own resources.
      Disposer.dispose(myDisposable);
    }
    super.disposeUIResources();
  }

  @Override
  public void updateSize() {

  }

  @NotNull
  public Disposable getDisposable() {
    return myDisposable;
  }
}
