package com.jetbrains.php.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.config.interpreters.PhpSdkHelpersManager;
import com.jetbrains.php.debug.PhpDebugErrorDetector;
import com.jetbrains.php.phpunit.coverage.PhpCoverageResultManager;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkTypeData;
import com.jetbrains.php.remote.interpreter.ui.PhpInplaceEditRemoteSdkForm;
import com.jetbrains.php.remote.interpreter.ui.PhpInplaceInterpreterForm;
import com.jetbrains.php.remote.interpreter.ui.PhpRemoteInterpreterComponent;

import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs PHP jobs for one kind of remote interpreter (SSH and friends, Docker, ...): the first
 * registered manager that accepts an interpreter's data serves it.
 */
public abstract class PhpRemoteProcessManager {
  public static final ExtensionPointName<PhpRemoteProcessManager> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.remoteProcessManager");

  @NotNull
  public static PhpRemoteProcessManager getInstance(@NotNull PhpRemoteSdkAdditionalData data) throws ExecutionException {
    for (PhpRemoteProcessManager manager : EP_NAME.getExtensionList()) {
      if (manager.accepts(data)) {
        return manager;
      }
    }
    throw new ExecutionException("No remote process manager for " + data.getRemoteConnectionPresentableName() + " interpreters");
  }

  public abstract boolean accepts(@NotNull PhpRemoteSdkAdditionalData data);

  @NotNull
  public abstract PhpRemoteProcessRunner getRemoteProcessRunner(@NotNull PhpRemoteSdkAdditionalData data);

  @NotNull
  public abstract PhpSdkHelpersManager getSdkHelpersManager(@NotNull PhpRemoteSdkAdditionalData data);

  @NotNull
  public abstract PhpCoverageResultManager getCoverageResultManager(@NotNull PhpRemoteSdkAdditionalData data);

  @NotNull
  public abstract PhpSdkFileTransfer getSdkFileTransfer(@NotNull PhpRemoteSdkAdditionalData data);

  @Nullable
  public abstract PhpDebugErrorDetector newErrorDetector(@NotNull Project project, @NotNull PhpRemoteSdkAdditionalData data);

  @NotNull
  public abstract Map<String, String> getSdkProperties(@NotNull PhpRemoteSdkAdditionalData data);

  @NotNull
  public abstract String getRemoteHost(@NotNull Project project, @NotNull String interpreterName, @NotNull PhpRemoteSdkAdditionalData data);

  /**
   * The connection form; managers whose interpreters need more than the credentials override it.
   */
  @NotNull
  public PhpInplaceInterpreterForm newSdkForm(@NotNull Project project,
                                              @NotNull PhpRemoteSdkAdditionalData data,
                                              @NotNull PhpRemoteInterpreterComponent component) {
    return new PhpInplaceEditRemoteSdkForm(project, component);
  }

  /**
   * Type data read back from the saved "type_data" element (null when absent); none by default.
   */
  @Nullable
  public PhpRemoteSdkTypeData loadDataType(@NotNull PhpRemoteSdkAdditionalData data, @Nullable Element type) {
    return null;
  }

  /**
   * The element named {@code name} that holds the interpreter's type data, or null to save none.
   */
  @Nullable
  public Element saveDataType(@NotNull String name, @NotNull PhpRemoteSdkAdditionalData data) {
    PhpRemoteSdkTypeData typeData = data.getTypeData();
    return typeData == null ? null : typeData.save(new Element(name));
  }
}
