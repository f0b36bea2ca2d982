/*
 * Defines the operations the IDE needs for PHP interpreters that run on a remote host. These cover
 * loading and editing interpreter settings, creating, deleting and copying remote files, helper
 * scripts, PHP command lines, process handlers, credentials and remote path browsing. Callers get
 * an implementation from getInstance, which reads the extensions registered for the extension
 * point below. Every operation takes the PhpSdkAdditionalData for one remote interpreter, so that
 * object is the state the calls share. When nothing is registered, getInstance returns null, and
 * callers must check for that before calling any method.
 */
package com.jetbrains.php.run.remote;

import com.google.common.base.Function;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remote.RemoteConnectionCredentialsWrapper;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.remote.RemoteSdkCredentialsProducer;
import com.intellij.util.Consumer;
import com.intellij.util.NullableConsumer;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.Processor;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpConfigurationOptionsComponent;
import com.jetbrains.php.config.interpreters.PhpInterpreterComponent;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;

import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpRemoteInterpreterManager {
  /**
   * Implementations register under this id. getInstance reads the extension list on every call and
   * caches nothing.
   */
  private static final ExtensionPointName<PhpRemoteInterpreterManager> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.remote.remoteInterpreterManager");

  public static final String REMOTE_INTERPRETER_PLUGIN_IS_DISABLED = "Remote interpreter can't be executed. "
                                                                     + "Please enable the PHP Remote Interpreter plugin.";
  private static final Logger LOG = Logger.getInstance(PhpRemoteInterpreterManager.class);

  /**
   * Returns the first registered manager, or null when none exist. With two or more registered, it
   * logs a warning that lists them all and still returns the first in extension order, so later
   * registrations are ignored rather than rejected.
   */
  @Nullable
  public static PhpRemoteInterpreterManager getInstance() {
    PhpRemoteInterpreterManager[] managers = EP_NAME.getExtensions();
    if (managers.length == 0) {
      return null;
    }
    if (managers.length > 1) {
      LOG.warn("Too many php remote interpreter managers registered (" + Arrays.asList(managers) + ")");
    }
    return managers[0];
  }

  /**
   * The element is nullable, so an implementation must still produce data for the SDK when there
   * is no stored XML element to read.
   */
  public abstract PhpSdkAdditionalData loadRemote(Sdk sdk, @Nullable Element element);

  /**
   * Returns nothing. The result goes to the consumer instead, and because it is a
   * NullableConsumer, the consumer must accept null as well as a pair of data and a string.
   */
  public abstract void addRemoteSdk(@NotNull Project project, @NotNull final NullableConsumer<Pair<PhpSdkAdditionalData, String>> consumer);

  public abstract PhpInterpreterComponent createRemoteInterpreterEditor(@NotNull Project project,
                                                                        @NotNull JPanel rootPanel,
                                                                        @NotNull String interpreterName,
                                                                        @NotNull PhpSdkAdditionalData data,
                                                                        @NotNull PhpConfigurationOptionsComponent optionsComponent,
                                                                        @NotNull Processor<String> nameGenerator);

  /**
   * May return null as well as throw ExecutionException, so callers need both checks. The context
   * component is optional.
   */
  @Nullable
  public abstract PhpInfo loadPhpInfo(@NotNull Project project,
                                      @NotNull PhpSdkAdditionalData data,
                                      @Nullable JComponent contextComponent) throws ExecutionException;

  public abstract String createRemoteFile(@NotNull Project project,
                                          @NotNull PhpSdkAdditionalData data,
                                          @NotNull String filePath,
                                          @NotNull String fileName) throws ExecutionException;

  public abstract void deleteFromRemote(@NotNull Project project,
                                        @NotNull PhpSdkAdditionalData data,
                                        @NotNull String remotePath,
                                        boolean isDirectory) throws ExecutionException;

  public abstract void copyFromRemote(@NotNull Project project,
                                      @NotNull PhpSdkAdditionalData data,
                                      @NotNull List<PathMappingSettings.PathMapping> mappings) throws ExecutionException;

  public abstract String getPathToHelpers(@NotNull PhpSdkAdditionalData data);

  /**
   * Can also throw InterruptedException, so callers must handle interruption as well as execution
   * failure.
   */
  public abstract String updateHelpers(@NotNull Project project,
                                       @NotNull PhpSdkAdditionalData data,
                                       @Nullable JComponent contextComponent)
    throws ExecutionException, InterruptedException;

  /**
   * This overload takes no binary path. The next one lets the caller name the binary explicitly.
   * Both must return non-null settings.
   */
  @NotNull
  public abstract PhpCommandSettings createPhpCommand(@NotNull Project project, @NotNull PhpSdkAdditionalData data) throws ExecutionException;

  @NotNull
  public abstract PhpCommandSettings createPhpCommand(@NotNull Project project, @NotNull String binaryPath, @NotNull PhpSdkAdditionalData data)
    throws ExecutionException;

  /**
   * Unlike the other methods that take a project, this one accepts a null project, so
   * implementations cannot depend on project state here.
   */
  @NotNull
  public abstract PathMappingSettings createPathMappings(@Nullable Project project, @NotNull PhpSdkAdditionalData data);

  @NotNull
  public abstract ProcessHandler getRemoteProcessHandler(
    @NotNull Project project,
    @NotNull PhpSdkAdditionalData data,
    @NotNull GeneralCommandLine commandLine) throws ExecutionException;

  @NotNull
  public abstract ProcessHandler getRemoteToolProcessHandler(
    @NotNull Project project,
    @NotNull QualityToolMessageProcessor messageProcessor,
    @NotNull PhpSdkAdditionalData data,
    @NotNull GeneralCommandLine commandLine) throws ExecutionException;

  /**
   * The converter maps plain RemoteCredentials to RemoteSdkCredentials for the producer built
   * around the given wrapper.
   */
  @NotNull
  public abstract RemoteSdkCredentialsProducer<RemoteSdkCredentials> getRemoteSdkCredentialsProducer(
    @NotNull Function<RemoteCredentials, RemoteSdkCredentials> converter, @NotNull RemoteConnectionCredentialsWrapper wrapper);

  /**
   * The result may be null even when no ExecutionException is thrown, so callers must check it.
   */
  @Nullable
  public abstract String getProcessOutput(@NotNull Project project,
                                          @NotNull PhpSdkAdditionalData data,
                                          @NotNull String[] arguments,
                                          @NotNull String workingDirectory) throws ExecutionException;

  @NotNull
  public abstract ActionListener createRemoteBrowserAction(
    @NotNull PhpSdkAdditionalData data,
    @NotNull String initialPath,
    @NotNull JTextField textField,
    boolean foldersOnly);

  /**
   * Unlike createRemoteBrowserAction, this returns nothing. The chosen path and file go to the
   * consumer as a pair, and initialPath may be null.
   */
  public abstract void openRemoteFileChooser(
    @NotNull Project project,
    @NotNull PhpSdkAdditionalData data,
    @Nullable String initialPath,
    @NotNull String title,
    @NotNull JComponent contextComponent,
    @NotNull Consumer<Pair<String, VirtualFile>> push);

}
