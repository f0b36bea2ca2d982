/*
 * Defines the contract for running PHP through a remote interpreter, with one implementation found
 * through a platform extension point. getInstance picks that implementation, and callers then pass
 * the SDK's PhpSdkAdditionalData into each abstract operation to get path mappers, command
 * settings, process handlers, output, file choosers and helper objects. The only shared state here
 * is the static extension point name and logger. getInstance is nullable, so callers must handle
 * the case where no implementation is registered, and the plugin-disabled message is there for
 * that case.
 */
package com.jetbrains.php.run.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.Producer;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpreterComponent;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.config.interpreters.PhpSdkHelpersManager;
import com.jetbrains.php.phpunit.coverage.PhpCoverageResultManager;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;

import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpRemoteInterpreterManager {
  /**
   * Implementations register under this extension point, and getInstance reads it again on each
   * call instead of caching a result.
   */
  private static final ExtensionPointName<PhpRemoteInterpreterManager> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.remote.remoteInterpreterManager");
  /**
   * User-facing text for when remote execution is requested but no manager is available to run it.
   */
  public static final String REMOTE_INTERPRETER_PLUGIN_IS_DISABLED = "Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.";

  private static final Logger LOG = Logger.getInstance(PhpRemoteInterpreterManager.class);

  @Nullable
  public static PhpRemoteInterpreterManager getInstance() {
    // Returns null when nothing is registered. With two or more registered it logs a warning that
    // lists them all and still returns index 0, so the registration order decides which
    // implementation is used.
    PhpRemoteInterpreterManager[] managers = EP_NAME.getExtensions();
    if (managers.length == 0) return null;
    if (managers.length > 1) {
      LOG.warn("Too many php remote interpreter managers registered (" + Arrays.asList(managers) + ")");
    }
    return managers[0];
  }

  /**
   * Rebuilds the SDK's additional data from its persisted XML element, which may be null.
   */
  public abstract PhpSdkAdditionalData loadRemote(final Sdk sdk, @Nullable Element additional);
  /**
   * Nullable result, so callers must check it before using the interpreter.
   */
  @Nullable
  public abstract PhpInterpreter addRemoteSdk(@NotNull final Project project, @NotNull final Producer<PhpInterpreter> cantCreate);
  public abstract PhpInterpreterComponent createRemoteInterpreterEditor(@NotNull final Project project, @NotNull String homePath, @NotNull final PhpSdkAdditionalData phpSdkAdditionalData);
  @NotNull
  public abstract PhpCommandLinePathProcessor createPathMapper(@NotNull Project project, @NotNull PhpSdkAdditionalData additionalData) throws ExecutionException;
  @NotNull
  public abstract PhpCommandSettings createPhpCommand(@NotNull Project project, @NotNull PhpSdkAdditionalData additionalData) throws ExecutionException;
  @NotNull
  public abstract PathMappingSettings createPathMappings(@Nullable Project project, @NotNull PhpSdkAdditionalData data);
  @NotNull
  public abstract String getPathMappingsSource(@NotNull PhpSdkAdditionalData data);
  /**
   * pathMappings is a varargs array and may be empty.
   */
  @NotNull
  public abstract ProcessHandler getRemoteProcessHandler(@NotNull Project project, @NotNull final PhpSdkAdditionalData data, @NotNull final GeneralCommandLine commandLine, @NotNull PathMappingSettings.PathMapping... pathMappings) throws ExecutionException;

  /**
   * Pairs with getRemoteToolProcessHandler, which also takes a QualityToolMessageProcessor.
   */
  public abstract boolean canRunBackgroundTool(@NotNull Project project, @NotNull final PhpSdkAdditionalData phpSdkAdditionalData);
  @NotNull
  public abstract ProcessHandler getRemoteToolProcessHandler(@NotNull Project project,
                                                             @NotNull QualityToolMessageProcessor messageProcessor,
                                                             @NotNull PhpSdkAdditionalData data,
                                                             @NotNull GeneralCommandLine commandLineProcessor,
                                                             @NotNull PathMappingSettings.PathMapping... pathMappings) throws ExecutionException;
  /**
   * Returns collected ProcessOutput rather than a live handler, and declares InterruptedException,
   * so callers must handle being interrupted during the call.
   */
  @NotNull
  public abstract ProcessOutput getProcessOutput(@NotNull Project project, @NotNull PhpSdkAdditionalData data,
                                                 @NotNull GeneralCommandLine commandLine, @NotNull final String input,
                                                 @Nullable JComponent parent) throws ExecutionException, InterruptedException;
  /**
   * Declares PhpInvalidSdkTypeException, so callers must handle it as well as the returned
   * listener.
   */
  @NotNull
  public abstract ActionListener createRemoteBrowserAction(@Nullable Project project, @NotNull PhpSdkAdditionalData data,
                                                           @NotNull String interpreterTitle, @NotNull JTextField target,
                                                           final boolean remote) throws PhpInvalidSdkTypeException;
  /**
   * The callback receives a Pair of a String and a VirtualFile, and this method declares the same
   * PhpInvalidSdkTypeException.
   */
  public abstract void openRemoteFileChooser(@NotNull final Project project, @NotNull final PhpSdkAdditionalData data, @Nullable final String initialPath, @NotNull final String message, @NotNull JComponent parent, @NotNull final Consumer<Pair<String,VirtualFile>> callback) throws PhpInvalidSdkTypeException;
  @Nullable
  public abstract String getRemoteHost(@NotNull Project project, @NotNull String remoteTitle, @NotNull PhpSdkAdditionalData data);
  /**
   * These three lookups are nullable and callers must check each result.
   */
  @Nullable
  public abstract PhpSdkHelpersManager getHelpersManager(@NotNull PhpSdkAdditionalData data) throws ExecutionException;
  @Nullable
  public abstract PhpCoverageResultManager getCoverageResultManager(@NotNull PhpSdkAdditionalData data);
  @Nullable
  public abstract PhpSdkFileTransfer getSdkFileTransfer(@NotNull PhpSdkAdditionalData data);
  /**
   * Never null, so callers can iterate the properties without a null check.
   */
  @NotNull
  public abstract Map<String, String> getSdkProperties(@NotNull PhpSdkAdditionalData data);
}
