/*
 * Abstract contract for running PHP through a remote interpreter described by
 * PhpSdkAdditionalData. It covers reading the interpreter's saved settings, building commands and
 * process handlers, path mapping, remote file browsing, and access to helpers, coverage results
 * and file transfer. The implementation is found through an extension point by getInstance, which
 * yields null when none is registered. Callers must handle that case, and
 * getRemoteInterpreterPluginIsDisabledErrorMessage supplies text for it. The few concrete methods
 * only adapt calls onto the abstract ones: loadRemote without a project, loadPhpInfo through
 * createPhpCommand, and getRemoteProcessHandler without the preserveArgs flag.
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
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpreterComponent;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.config.interpreters.PhpSdkHelpersManager;
import com.jetbrains.php.debug.PhpDebugErrorDetector;
import com.jetbrains.php.phpunit.coverage.PhpCoverageResultManager;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;

import java.awt.event.ActionListener;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jdom.Element;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpRemoteInterpreterManager {
  /**
   * Extension point under which the implementation is registered; getInstance reads its list.
   */
  private static final ExtensionPointName<PhpRemoteInterpreterManager> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.remote.remoteInterpreterManager");

  private static final Logger LOG = Logger.getInstance(PhpRemoteInterpreterManager.class);

  public abstract boolean producesSshSdkCredentials(@NotNull PhpSdkAdditionalData data);

  /**
   * Convenience form that passes a null project and reorders the arguments for the abstract
   * overload.
   */
  public PhpSdkAdditionalData loadRemote(Sdk sdk, @Nullable Element element) {
    return loadRemote(null, element, sdk);
  }

  @NotNull
  public abstract PhpSdkAdditionalData loadRemote(@Nullable Project project,
                                                  @Nullable Element element,
                                                  @NotNull Sdk sdk);

  /**
   * The interpreter comes as a Supplier, so the implementation decides when, or whether, to create
   * it.
   */
  @Nullable
  public abstract PhpInterpreter addRemoteSdk(@NotNull Project project, @NotNull Supplier<? extends PhpInterpreter> interpreter);

  public abstract PhpInterpreterComponent createRemoteInterpreterEditor(@NotNull Project project,
                                                                        @NotNull String language,
                                                                        @NotNull PhpSdkAdditionalData additionalData);

  @NotNull
  public abstract PhpCommandLinePathProcessor createPathMapper(@NotNull Project project,
                                                               @NotNull PhpSdkAdditionalData sdk) throws ExecutionException;

  /**
   * Runs the phpinfo helper with the remote interpreter's command and parses what it prints.
   */
  @NotNull
  public com.jetbrains.php.config.phpInfo.PhpInfo loadPhpInfo(@NotNull Project project,
                                                               @NotNull PhpSdkAdditionalData data,
                                                               @Nullable javax.swing.JComponent parent) throws ExecutionException {
    // The parent component is not used here. Only the command built by createPhpCommand is passed
    // on for parsing.
    return com.jetbrains.php.config.phpInfo.PhpInfoUtil.getPhpConfiguration(createPhpCommand(project, data));
  }

  @NotNull
  public abstract PhpCommandSettings createPhpCommand(@NotNull Project project,
                                                      @NotNull PhpSdkAdditionalData sdk) throws ExecutionException;

  @NotNull
  public abstract PathMappingSettings createPathMappings(@Nullable Project project,
                                                         @NotNull PhpSdkAdditionalData data);

  @NotNull
  public abstract String getPathMappingsSource(@NotNull PhpSdkAdditionalData sdk);

  /**
   * Full form that may throw InterruptedException; the overload below wraps it for callers without
   * the flag.
   */
  @NotNull
  public abstract ProcessHandler getRemoteProcessHandler(@NotNull Project project,
                                                         @NotNull PhpSdkAdditionalData data,
                                                         @NotNull GeneralCommandLine commandLine,
                                                         boolean preserveArgs,
                                                         PathMappingSettings.PathMapping @NotNull ... mappings) throws ExecutionException, InterruptedException;

  /**
   * Form without the preserveArgs flag (the run configuration's call); passes false and reports an
   * interruption as an ExecutionException.
   */
  @NotNull
  public ProcessHandler getRemoteProcessHandler(@NotNull Project project,
                                                @NotNull PhpSdkAdditionalData data,
                                                @NotNull GeneralCommandLine commandLine,
                                                PathMappingSettings.PathMapping @NotNull ... mappings) throws ExecutionException {
    try {
      return getRemoteProcessHandler(project, data, commandLine, false, mappings);
    }
    catch (InterruptedException e) {
      // Wrapping the interruption in ExecutionException would hide it, so the thread's interrupt
      // flag is set again for code further up the stack.
      Thread.currentThread().interrupt();
      throw new ExecutionException(e);
    }
  }

  /**
   * Whether the interpreter's connection can run a quality tool in the background; asked before
   * starting a background quality tool.
   */
  public abstract boolean canRunBackgroundTool(@NotNull Project project, @NotNull final PhpSdkAdditionalData phpSdkAdditionalData);

  @NotNull
  public abstract ProcessHandler getRemoteToolProcessHandler(@NotNull Project project,
                                                             @NotNull QualityToolMessageProcessor messageProcessor,
                                                             @NotNull PhpSdkAdditionalData data,
                                                             @NotNull GeneralCommandLine commandLine,
                                                             PathMappingSettings.PathMapping @NotNull ... mappings) throws ExecutionException;

/**
 * Unlike the background variant below, this form takes a script path and an owner component and
 * may throw InterruptedException.
 */
@NotNull
  public abstract ProcessOutput getProcessOutput(@NotNull Project project, @NotNull PhpSdkAdditionalData data,
                                                 @NotNull GeneralCommandLine commandLine,
                                                 @NotNull String scriptPath,
                                                 @Nullable JComponent ownerComponent) throws ExecutionException, InterruptedException;

  /**
   * Marked internal API. It takes a timeout instead of an owner component.
   */
  @ApiStatus.Internal
  @NotNull
  public abstract ProcessOutput getProcessOutputInBackground(@NotNull Project project, @NotNull PhpSdkAdditionalData data,
                                                             @NotNull GeneralCommandLine commandLine,
                                                             int timeout) throws ExecutionException;

  @NotNull
  public abstract ActionListener createRemoteBrowserAction(@Nullable Project project, @NotNull PhpSdkAdditionalData additionalData,
                                                           @NotNull String defaultPath, @NotNull JTextField field, boolean showHidden)
    throws PhpInvalidSdkTypeException;

  @Nullable
  public abstract String getRemoteHost(@NotNull Project project, @NotNull String localPath, @NotNull PhpSdkAdditionalData data);

  /**
   * The folder on the interpreter's side that holds the helper scripts; null when the data names none.
   */
  @Nullable
  public String getPathToHelpers(@NotNull PhpSdkAdditionalData data) {
    // The base version returns null for every data. Implementations that place helpers on the
    // interpreter's side override it.
    return null;
  }

  @Nullable
  public abstract PhpSdkHelpersManager getHelpersManager(@NotNull PhpSdkAdditionalData data) throws ExecutionException;

  @Nullable
  public abstract PhpCoverageResultManager getCoverageResultManager(@NotNull PhpSdkAdditionalData data);

  @Nullable
  public abstract PhpSdkFileTransfer getSdkFileTransfer(@NotNull PhpSdkAdditionalData data);

  public abstract void replaceWithPhpDbg(@NotNull PhpSdkAdditionalData data);

  public abstract String escape(@NotNull PhpSdkAdditionalData data, @NotNull String argument);

  @Nullable
  public abstract PhpDebugErrorDetector newErrorDetector(@NotNull Project project, @NotNull PhpSdkAdditionalData data);

  public abstract void subscribeOnSshConfigsChanged(@Nullable Project project);

  /**
   * The callback receives a pair of a String and a VirtualFile for the chosen item.
   */
  public abstract void openRemoteFileChooser(@NotNull final Project project, @NotNull final PhpSdkAdditionalData data, @Nullable final String initialPath, @NotNull final String message, @NotNull JComponent parent, @NotNull final com.intellij.util.Consumer<com.intellij.openapi.util.Pair<String, com.intellij.openapi.vfs.VirtualFile>> callback) throws PhpInvalidSdkTypeException;

  @NotNull
  public abstract java.util.Map<String, String> getSdkProperties(@NotNull PhpSdkAdditionalData data);

  @Nullable
  public static PhpRemoteInterpreterManager getInstance() {
    // Extensions are read fresh on every call, so nothing is cached here.
    List<PhpRemoteInterpreterManager> extensions = EP_NAME.getExtensionList();
    if (extensions.isEmpty()) {
      return null;
    }
    else if (extensions.size() > 1) {
      // More than one registration is only logged; the first in the list still wins.
      LOG.warn("Too many php remote interpreter managers registered (" + List.of(extensions) + ")");
    }
    // With a single extension this is simply that extension; with several, the order of the
    // extension list decides.
    return extensions.get(0);
  }

  @Nls
  public static String getRemoteInterpreterPluginIsDisabledErrorMessage() {
    // Text meant for callers that got null from getInstance.
    return PhpBundle.message("remote.interpreter.can.t.be.executed.please.enable.the.php.remote.interpreter.plugin");
  }
}
