/*
 * Defines the abstract contract for remote PHP interpreter support and finds its implementation
 * through an extension point. Callers first get the manager from getInstance, which returns null
 * when no implementation is registered. They then pass a Project and the interpreter's
 * PhpSdkAdditionalData to the abstract operations. These cover restoring saved interpreter data,
 * building editor UI, moving files, uploading helpers, mapping paths, building PHP commands and
 * creating process handlers. Apart from a static extension point name, a message constant and a
 * logger, the class keeps no state, and getInstance is the only concrete method.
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
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.Consumer;
import com.intellij.util.NullableConsumer;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.Processor;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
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

/**
 * Manages remote PHP interpreters; the instance is taken from the registered extension.
 */
public abstract class PhpRemoteInterpreterManager {
  /**
   * Extension point that implementations register under; getInstance reads it on every call
   * instead of caching a result.
   */
  private static final ExtensionPointName<PhpRemoteInterpreterManager> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.remote.remoteInterpreterManager");
  /**
   * Public message text for callers to show when remote execution is unavailable; nothing in this
   * class reads it.
   */
  public static final String REMOTE_INTERPRETER_PLUGIN_IS_DISABLED = "Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.";
  private static final Logger LOG = Logger.getInstance(PhpRemoteInterpreterManager.class);

  /**
   * Returns null when no implementation is registered, so every caller must check the result. With
   * two registrations it logs a warning that lists both and still returns the first, so extra
   * registrations are reported but otherwise ignored.
   */
  @Nullable
  public static PhpRemoteInterpreterManager getInstance() {
    PhpRemoteInterpreterManager[] instances = EP_NAME.getExtensions();
    if (instances.length == 0) {
      return null;
    } else {
      if (instances.length > 1) {
        LOG.warn("Too many php remote interpreter managers registered (" + Arrays.asList(instances) + ")");
      }
      return instances[0];
    }
  }

  /**
   * Restores interpreter data for an Sdk from a persisted XML Element. Because element may be
   * null, implementations must also handle the case where no saved state exists.
   */
  public abstract PhpSdkAdditionalData loadRemote(Sdk sdk, @Nullable Element element);

  /**
   * Delivers its result through the consumer instead of a return value, and the NullableConsumer
   * type allows a null template to be passed to it.
   */
  public abstract void addRemoteSdk(@NotNull Project project, @NotNull NullableConsumer<PhpRemoteInterpreterTemplate> consumer);

  /**
   * Builds the remote part of the interpreter settings UI inside the given root panel. The
   * Processor and check box let it take part in URL validation that the caller owns.
   */
  public abstract PhpInterpreterComponent createRemoteInterpreterEditor(@NotNull Project project,
                                                                        @NotNull JPanel remoteInterpreterRootPanel,
                                                                        @NotNull String interpreterTitle,
                                                                        @NotNull PhpSdkAdditionalData data,
                                                                        @NotNull PhpConfigurationOptionsComponent configurationOptionsComponent,
                                                                        @NotNull Processor<String> urlValidationHandler,
                                                                        @NotNull JBCheckBox validateLocalUrlCheckBox);

  /**
   * May return null, and the optional component is the only UI argument, so callers must handle
   * both a missing result and an ExecutionException.
   */
  @Nullable
  public abstract PhpInfo loadPhpInfo(@NotNull Project project, @NotNull PhpSdkAdditionalData data, @Nullable JComponent component)
    throws ExecutionException;

  public abstract String createRemoteFile(@NotNull Project project,
                                          @NotNull PhpSdkAdditionalData data,
                                          @NotNull String content,
                                          @NotNull String remotePath) throws ExecutionException;

  /**
   * The directory flag tells the implementation whether remotePath names a directory or a single
   * file.
   */
  public abstract void deleteFromRemote(@NotNull Project project,
                                        @NotNull PhpSdkAdditionalData data,
                                        @NotNull String remotePath,
                                        boolean directory) throws ExecutionException;

  /**
   * Each PathMapping in the list pairs a local path with a remote path, and the mappings drive the
   * copy.
   */
  public abstract void copyFromRemote(@NotNull Project project,
                                      @NotNull PhpSdkAdditionalData data,
                                      @NotNull List<PathMappingSettings.PathMapping> mappings) throws ExecutionException;

  public abstract String getPathToHelpers(@NotNull PhpSdkAdditionalData data);

  /**
   * Declares InterruptedException as well as ExecutionException, so callers must expect the helper
   * update to block and be interruptible.
   */
  public abstract String updateHelpers(@NotNull Project project, @NotNull PhpSdkAdditionalData data, @Nullable JComponent component)
    throws ExecutionException, InterruptedException;

  @NotNull
  public abstract PhpCommandLinePathProcessor createPathMapper(@NotNull Project project,
                                                               @NotNull String bridge,
                                                               @NotNull PhpSdkAdditionalData data) throws ExecutionException;

  /**
   * Overload that takes no script path; the next overload adds phpScriptPath for running a
   * specific script.
   */
  @NotNull
  public abstract PhpCommandSettings createPhpCommand(@NotNull Project project, @NotNull String interpreterId,
                                                      @NotNull PhpSdkAdditionalData data) throws ExecutionException;


  @NotNull
  public abstract PhpCommandSettings createPhpCommand(@NotNull Project project, @NotNull String interpreterId,
                                                      @NotNull String phpScriptPath,
                                                      @NotNull PhpSdkAdditionalData data) throws ExecutionException;

  /**
   * Unlike most methods here, project may be null, so implementations must build mappings without
   * one.
   */
  @NotNull
  public abstract PathMappingSettings createPathMappings(@Nullable Project project,
                                                         @NotNull String localRoot,
                                                         @NotNull PhpSdkAdditionalData data);

  @NotNull
  public abstract String getPathMappingsSource(@NotNull PhpSdkAdditionalData data);

  @NotNull
  public abstract ProcessHandler getRemoteProcessHandler(@NotNull Project project,
                                                         @NotNull PhpSdkAdditionalData data,
                                                         @NotNull GeneralCommandLine cmd) throws ExecutionException;


  /**
   * Variant of getRemoteProcessHandler that also takes a QualityToolMessageProcessor, for running
   * quality tools remotely.
   */
  @NotNull
  public abstract ProcessHandler getRemoteToolProcessHandler(@NotNull Project project,
                                                         @NotNull QualityToolMessageProcessor messageProcessor,
                                                         @NotNull PhpSdkAdditionalData data,
                                                         @NotNull GeneralCommandLine cmd) throws ExecutionException;

  /**
   * The Guava Function converts generic RemoteCredentials into SDK-specific credentials for the
   * producer built from the wrapper.
   */
  @NotNull
  public abstract RemoteSdkCredentialsProducer<RemoteSdkCredentials> getRemoteSdkCredentialsProducer(@NotNull Function<RemoteCredentials, RemoteSdkCredentials> credentialsMapper,
                                                                                                     @NotNull RemoteConnectionCredentialsWrapper wrapper);

  /**
   * Runs cmd in dir on the remote side and may return null instead of output text.
   */
  @Nullable
  public abstract String getProcessOutput(@NotNull Project project,
                                          @NotNull PhpSdkAdditionalData data,
                                          @NotNull String cmd[],
                                          @NotNull String dir) throws ExecutionException;

  /**
   * Returns a listener, so the remote browser opens only when the action fires. When
   * directoriesOnly is true, only directories can be chosen, and textField is the field tied to
   * the selection.
   */
  @NotNull
  public abstract ActionListener createRemoteBrowserAction(@Nullable Project project, @NotNull PhpSdkAdditionalData data,
                                                           @NotNull String uri,
                                                           @NotNull JTextField textField, boolean directoriesOnly);

  /**
   * Returns nothing; the selection arrives through the callback as a Pair of a String and a
   * VirtualFile.
   */
  public abstract void openRemoteFileChooser(@NotNull Project project, @NotNull PhpSdkAdditionalData data,
                                             @Nullable String filename, @NotNull String uri,
                                             @NotNull JComponent anchor,
                                             @NotNull Consumer<Pair<String, VirtualFile>> callback);



}
