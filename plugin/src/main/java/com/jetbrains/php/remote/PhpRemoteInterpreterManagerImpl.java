/*
 * Adapts the generic PHP interpreter-manager contract to remote interpreters whose settings are
 * PhpRemoteSdkAdditionalData. Most methods narrow the given data with getRemoteData, look up the
 * PhpRemoteProcessManager for it, and take its PhpRemoteProcessRunner. They pass that runner a
 * GeneralCommandLine, then wrap the process it starts in a handler or capture its output. Path
 * translation merges project-level server mappings with those from each suitable
 * PathMappingProvider, and both createPhpCommand and createPathMapper feed the result into
 * PhpRemoteCommandLinePathProcessor. Browse actions and the file chooser work only for credential
 * types CaseCollector accepts, and the lookup methods near the end return null or an empty map for
 * non-remote data.
 */
package com.jetbrains.php.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.intellij.remote.PathMappingProvider;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteProcess;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remote.ext.CaseCollector;
import com.intellij.util.Consumer;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpreterComponent;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.config.interpreters.PhpSdkHelpersManager;
import com.jetbrains.php.debug.PhpDebugErrorDetector;
import com.jetbrains.php.phpunit.coverage.PhpCoverageResultManager;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.remote.interpreter.ui.PhpCreateRemoteInterpreterDialog;
import com.jetbrains.php.remote.interpreter.ui.PhpRemoteInterpreterComponent;
import com.jetbrains.php.remote.tools.quality.QualityRemoteToolProcessHandler;
import com.jetbrains.php.run.deploymentAware.PhpRemoteBrowserUtil;
import com.jetbrains.php.run.remote.PhpInvalidSdkTypeException;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;
import com.jetbrains.plugins.remotesdk.CredentialsDeployable;
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil;
import com.jetbrains.plugins.remotesdk.ui.RemoteBrowseActionListener;
import com.jetbrains.plugins.remotesdk.ui.RemoteMappingsManager;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.ServerBrowserDialog;

import java.awt.event.ActionListener;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps no instance state beyond static constants, so its methods depend only on their arguments
 * and can be called in any order.
 */
public class PhpRemoteInterpreterManagerImpl extends PhpRemoteInterpreterManager {

  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.remote.PhpRemoteInterpreterManagerImpl");
  public static final String PHP_PREFIX = "php";

  /**
   * Shows the create-remote-interpreter dialog and returns null when it is cancelled or when the
   * chosen SDK carries no PhpRemoteSdkAdditionalData; producer is only called once that check has
   * passed.
   */
  public @Nullable PhpInterpreter addRemoteSdk(@NotNull Project project,
                                           @NotNull Supplier<? extends PhpInterpreter> producer) {
    PhpCreateRemoteInterpreterDialog dialog = new PhpCreateRemoteInterpreterDialog(project);

    if (dialog.showAndGet()) {
      Sdk sdk1 = dialog.getSdk();
      SdkAdditionalData oldData = sdk1.getSdkAdditionalData();

      if (!(oldData instanceof PhpRemoteSdkAdditionalData)) {
        LOG.warn("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
        return null;
      }

      PhpRemoteSdkAdditionalData data = (PhpRemoteSdkAdditionalData)oldData;
      PhpInterpreter interpreter = producer.get();
      interpreter.setSdkAdditionalData(data);//remote interpreter data
      // The home path ends up holding the remote data's id string rather than a local file path.
      interpreter.setHomePath(data.getSdkId());//remote interpreter data id
      interpreter.setIsProjectLevel(true);

      return interpreter;
    }
    return null;
  }

  @Override
  public boolean producesSshSdkCredentials(@NotNull PhpSdkAdditionalData data) {
    // Non-remote data short-circuits to false before the cast, so CaseCollector only ever sees
    // remote data.
    return data instanceof PhpRemoteSdkAdditionalData && CaseCollector.useRemoteCredentials((PhpRemoteSdkAdditionalData)data);
  }

  @NotNull
  @Override
  public ProcessOutput getProcessOutputInBackground(@NotNull Project project,
                                                    @NotNull PhpSdkAdditionalData data,
                                                    @NotNull GeneralCommandLine commandLine,
                                                    int timeout) throws ExecutionException {
    // Unlike getProcessOutput, no progress UI is shown; the caller's thread blocks inside
    // runProcess until the process exits or timeout milliseconds pass.
    final PhpRemoteSdkAdditionalData remoteData = getRemoteData(data);
    PhpRemoteProcessRunner processRunner = PhpRemoteProcessManager.getInstance(remoteData).getRemoteProcessRunner(remoteData);
    try {
      Process process = processRunner.getRemoteBackgroundProcess(project, remoteData, commandLine);
      // CapturingProcessHandler reads stdout and stderr with the command line's charset; on
      // timeout it destroys the process and the returned ProcessOutput reports isTimeout().
      return new CapturingProcessHandler(process, commandLine.getCharset(), commandLine.getCommandLineString()).runProcess(timeout);
    }
    catch (InterruptedException e) {
      // Interruption is wrapped so callers only have to handle ExecutionException.
      throw new ExecutionException(e);
    }
  }

  @Override
  public void replaceWithPhpDbg(@NotNull PhpSdkAdditionalData data) {
    // phpdbg is looked for beside the interpreter's php executable, e.g. /usr/bin/php gives /usr/bin/phpdbg.
    final PhpRemoteSdkAdditionalData remoteData = getRemoteData(data);
    // The interpreter path is changed in place on the shared data object. A null path becomes ""
    // and a bare "php" has no parent, so in both cases dir is empty and the result is plain
    // "phpdbg".
    String dir = PathUtil.getParentPath(StringUtil.notNullize(remoteData.getInterpreterPath()));
    remoteData.setInterpreterPath(dir.isEmpty() ? "phpdbg" : dir + "/phpdbg");
  }

  @Override
  public String escape(@NotNull PhpSdkAdditionalData data, @NotNull String argument) {
    // Remote hosts run a POSIX shell: an argument with other than plain characters is single-quoted.
    if (!argument.isEmpty() && argument.matches("[\\w@%+=:,./-]+")) {
      return argument;
    }
    // Each embedded single quote closes the quoted span, emits a quote inside double quotes, and
    // reopens it: it's becomes 'it'"'"'s', and "a b" becomes 'a b'.
    return "'" + argument.replace("'", "'\"'\"'") + "'";
  }

  @Override
  public void subscribeOnSshConfigsChanged(@Nullable Project project) {
    // Nothing here caches SSH configurations, so there is nothing to refresh when they change.
  }

  /**
   * Deserialises remote settings from the SDK's stored XML element, which may be null.
   */
  public PhpSdkAdditionalData loadRemote(Sdk sdk, @Nullable final Element additionalDataElement) {
    return PhpRemoteSdkAdditionalData.loadRemote(sdk, additionalDataElement);
  }

  @NotNull
  @Override
  public PhpSdkAdditionalData loadRemote(@Nullable Project project, @Nullable Element additionalDataElement, @NotNull Sdk sdk) {
    // The project argument is not used; this overload only reorders arguments for the static
    // loader.
    return loadRemote(sdk, additionalDataElement);
  }

  public PhpInterpreterComponent createRemoteInterpreterEditor(@NotNull Project project,
                                                       @NotNull String interpreterName,
                                                       @NotNull PhpSdkAdditionalData data) {
    // getRemoteData makes a non-remote data object fail here instead of inside the editor.
    return new PhpRemoteInterpreterComponent(project, getRemoteData(data), interpreterName);
  }

  @NotNull
  @Override
  public ProcessOutput getProcessOutput(@NotNull Project project,
                                        @NotNull PhpSdkAdditionalData data,
                                        @NotNull GeneralCommandLine commandLine,
                                        @NotNull String title,
                                        @Nullable JComponent parent) throws ExecutionException, InterruptedException {
    // Checked exceptions cannot leave the Runnable and the task runs under a modal progress
    // dialog, so its result and failure are passed out through these Refs and examined after the
    // call returns.
    Ref<ExecutionException> exception = new Ref<>(null);
    Ref<ProcessOutput> outputRef = new Ref<>(null);
    // The true argument makes the task cancellable; the boolean this call returns is ignored, and
    // cancellation is instead detected through the empty output below.
    ProgressManager.getInstance()
      .runProcessWithProgressSynchronously(() -> {
        try {
          final PhpRemoteSdkAdditionalData remoteData = getRemoteData(data);
          PhpRemoteProcessRunner processRunner = PhpRemoteProcessManager.getInstance(remoteData).getRemoteProcessRunner(remoteData);
          outputRef.set(processRunner.getProcessOutput(project, remoteData, commandLine, title, parent));
        }
        catch (ExecutionException e) {
          exception.set(e);
        }
        catch (InterruptedException | RuntimeException e) {
          exception.set(new ExecutionException(e));
        }
      }, title, true, project, parent);
    // A recorded failure is rethrown first; only if there is none does a missing output mean the
    // task ended without a result, which is reported as an interruption.
    if (!exception.isNull()) {
      throw exception.get();
    }
    if (outputRef.isNull()) {
      throw new InterruptedException("process was interrupted");
    }
    return outputRef.get();
  }

  @Override
  @NotNull
  public PhpCommandLinePathProcessor createPathMapper(@NotNull Project project,
                                                      @NotNull PhpSdkAdditionalData data) {
    final PhpRemoteSdkAdditionalData remoteData = getRemoteData(data);
    // Builds the same path processor as createPhpCommand but skips validation, so it also works
    // for settings that would not pass validate.
    return new PhpRemoteCommandLinePathProcessor(data.getInterpreterId(), remoteData, createPathMappings(project, data));
  }

  @Override
  @NotNull
  public PhpCommandSettings createPhpCommand(@NotNull Project project,
                                             @NotNull PhpSdkAdditionalData data) throws ExecutionException {
    final PhpRemoteSdkAdditionalData remoteData = getRemoteData(data);
    String interpreterPath = remoteData.getInterpreterPath();

    // Validation runs before any command is built: a non-empty message aborts with that text,
    // while null or "" lets the build go on.
    String validationError = remoteData.validate(project, null);
    if (StringUtil.isNotEmpty(validationError)) {
      throw new ExecutionException(validationError);
    }

    PhpRemoteCommandLinePathProcessor pathProcessor = new PhpRemoteCommandLinePathProcessor(data.getInterpreterId(), remoteData,
                                                                    createPathMappings(project, data));
    // The interpreter path is the remote executable path; the processor translates local file
    // arguments into remote ones using the merged mappings.
    return PhpCommandSettingsBuilder.create(interpreterPath, pathProcessor, data);
  }

  @Override
  @NotNull
  public ProcessHandler getRemoteProcessHandler(@NotNull Project project,
                                                @NotNull PhpSdkAdditionalData data,
                                                @NotNull GeneralCommandLine commandLine,
                                                boolean createConsoleMessagesView,
                                                PathMappingSettings.@NotNull PathMapping... additionalMappings)
    throws ExecutionException, InterruptedException {
    PhpRemoteSdkAdditionalData remoteData = getRemoteData(data);
    final PhpRemoteProcessRunner processRunner = PhpRemoteProcessManager.getInstance(remoteData).getRemoteProcessRunner(remoteData);
    // additionalMappings are passed to the runner together with the interpreter's own mappings
    // when the process is started.
    Process process = processRunner.getRemoteProcess(project, remoteData, commandLine, additionalMappings);
    // The command string used for display is built with the remote data's presentable-path
    // function, not the raw local form.
    String commandScriptPath =  commandLine.getCommandLineString(remoteData.toPresentablePath());
    Charset defaultCharset = EncodingProjectManager.getInstance(project).getDefaultCharset();
    // The project's default encoding is passed to the handler as the charset for the process
    // streams.
    return processRunner.createRemoteProcessHandler(process, commandScriptPath, defaultCharset, remoteData, createConsoleMessagesView);
  }

  @Override
  public boolean canRunBackgroundTool(@NotNull Project project,
                                      @NotNull PhpSdkAdditionalData data) {
    // Any ExecutionException from the lookup or the check turns into false, so callers get a plain
    // yes or no.
    try {
      PhpRemoteSdkAdditionalData remoteData = getRemoteData(data);
      final PhpRemoteProcessRunner processRunner = PhpRemoteProcessManager.getInstance(remoteData).getRemoteProcessRunner(remoteData);
      return processRunner.canRunBackgroundProcess(project, remoteData);
    }
    catch (ExecutionException e) {
      return false;
    }
  }

  @Override
  @NotNull
  public ProcessHandler getRemoteToolProcessHandler(@NotNull Project project,
                                                    @NotNull QualityToolMessageProcessor messageProcessor,
                                                    @NotNull PhpSdkAdditionalData data,
                                                    @NotNull GeneralCommandLine commandLine,
                                                    PathMappingSettings.@NotNull PathMapping... additionalMappings) throws ExecutionException {
    try {
      PhpRemoteSdkAdditionalData remoteData = getRemoteData(data);
      final PhpRemoteProcessRunner processRunner = PhpRemoteProcessManager.getInstance(remoteData).getRemoteProcessRunner(remoteData);
      Process process = processRunner.getRemoteBackgroundProcess(project, remoteData, commandLine, additionalMappings);
      // The display string uses the full remote interpreter path built from the command line's exe
      // path.
      final String commandScriptPath = commandLine.getCommandLineString(remoteData.constructFullInterpreterPath(commandLine.getExePath()));

      // Only a RemoteProcess can be wrapped by the quality-tool handler; any other Process type
      // ends in an ExecutionException.
      if (process instanceof RemoteProcess) {
        return new QualityRemoteToolProcessHandler((RemoteProcess)process, messageProcessor, commandScriptPath);
      }
      throw new ExecutionException(PhpRemoteSdkBundle.message("quality.tool.configurable.by.interpreter.local.process.not.supported"));
    }
    catch (RemoteSdkException e) {
      throw new ExecutionException(e.getMessage());
    }
    catch (InterruptedException e) {
      throw new ExecutionException(e.getMessage());
    }
  }

  @Override
  @NotNull
  public PathMappingSettings createPathMappings(@Nullable Project project,
                                                @NotNull PhpSdkAdditionalData data) {
    final PhpRemoteSdkAdditionalData remoteData = getRemoteData(data);

    // With a null project no sources are consulted and an empty mapping set is returned.
    PathMappingSettings newMappingSettings = new PathMappingSettings();
    if (project != null) {
      // Project-level mappings for this interpreter, stored under the "php" key and the
      // interpreter id, are added first, and each provider's mappings are appended after them in
      // the order the providers are returned.
      final RemoteMappingsManager.Mappings mappings = RemoteMappingsManager.getInstance(project).getForServer("php", data.getInterpreterId());
      if (mappings != null) {
        newMappingSettings.addAll(mappings.getSettings());
      }

      for (PathMappingProvider mappingProvider : PathMappingProvider.getSuitableMappingProviders(remoteData)) {
        final PathMappingSettings settings = mappingProvider.getPathMappingSettings(project, remoteData);
        newMappingSettings.addAll(settings);
      }
    }

    return newMappingSettings;
  }

  @NotNull
  @Override
  public String getPathMappingsSource(@NotNull PhpSdkAdditionalData data) {
    final PhpRemoteSdkAdditionalData remoteData = getRemoteData(data);
    List<String> locations = new SmartList<>();

    for (PathMappingProvider mappingProvider : PathMappingProvider.getSuitableMappingProviders(remoteData)) {
      locations.add(mappingProvider.getProviderPresentableName(remoteData));
    }

    // Joins the providers' display names, so providers named A and B yield "A or B"; with no
    // suitable provider the result is "".
    return StringUtil.join(locations, " or ");
  }

  @NotNull
  private static PhpRemoteSdkAdditionalData getRemoteData(@NotNull PhpSdkAdditionalData data) {
    // The assertion is only checked when assertions are enabled; otherwise non-remote data fails
    // on the cast with a ClassCastException.
    assert data instanceof PhpRemoteSdkAdditionalData : "Remote Interpreter data expected instead of: " + data.getClass();
    return (PhpRemoteSdkAdditionalData)data;
  }

  /**
   * An IllegalStateException from the credentials check is read as "browsing not supported" rather
   * than passed on.
   */
  public static boolean supportRemoteBrowseAction(@NotNull PhpRemoteSdkAdditionalData data) {
    try {
      return CaseCollector.useRemoteCredentials(data);
    }
    catch (IllegalStateException ignored) {
      return false;
    }
  }

  @NotNull
  @Override
  public ActionListener createRemoteBrowserAction(@Nullable Project project,
                                                  @NotNull PhpSdkAdditionalData data,
                                                  @NotNull String title,
                                                  @NotNull JTextField textField,
                                                  boolean foldersOnly) throws PhpInvalidSdkTypeException {
    PhpRemoteSdkAdditionalData remoteData = getRemoteData(data);

    // Credential types that CaseCollector does not accept cannot be browsed, so the action is
    // refused up front with an exception.
    if (!CaseCollector.useRemoteCredentials(remoteData)) {
      throw new PhpInvalidSdkTypeException(PhpBundle.message("remote.interpreter.browse.action.is.not.supported.for.docker"));
    }

    PhpRemoteCredentialsProducer producer = new PhpRemoteCredentialsProducer(project, getRemoteData(data));

    // The listener obtains credentials from the producer when it fires and fills textField with
    // the chosen remote path.
    return new RemoteBrowseActionListener(textField, title, producer).withFoldersOnly(foldersOnly);
  }

  @Override
  public void openRemoteFileChooser(@NotNull Project project,
                                    @NotNull PhpSdkAdditionalData data,
                                    @Nullable String initial,
                                    @NotNull String title,
                                    @NotNull JComponent parent,
                                    @NotNull Consumer<Pair<String, VirtualFile>> selectedFileProcessor)
    throws PhpInvalidSdkTypeException {

    PhpRemoteSdkAdditionalData remoteData = getRemoteData(data);
    if (!CaseCollector.useRemoteCredentials(remoteData)) {
      throw new PhpInvalidSdkTypeException(PhpBundle.message("remote.interpreter.browse.action.is.not.supported.for.docker"));
    }

    // Runs once credentials are produced; if the connection test fails, nothing is shown and the
    // processor is never called.
    Consumer<RemoteCredentials> consumer = (credentials) -> {
      if (RemoteSdkUtil.testConnection(parent, credentials, false)) {
        final CredentialsDeployable deployable = RemoteSdkUtil.createDeployable(credentials);
        String path = StringUtil.notNullize(initial);
        // A null initial path is replaced by "", so the browser opens without a preselected path.
        ServerBrowserDialog d = PhpRemoteBrowserUtil.showBrowseRemoteDialog(title, parent, path, false, deployable);

        if (d.isOK()) {
          WebServerConfig.RemotePath remotePath = d.getPath();
          if (remotePath != null) {
            // The download target sits in the temp directory under the remote file's own name,
            // e.g. remote /var/www/index.php becomes <temp>/index.php.
            String localFilePath = FileUtil.join(FileUtil.getTempDirectory(), PathUtil.getFileName(remotePath.path));
            // A single mapping pairs that local target with the remote path so the transfer
            // fetches just the one file.
            List<PathMappingSettings.PathMapping> mappings = ContainerUtil.newSmartList(new PathMappingSettings.PathMapping(localFilePath, remotePath.path));

            try {
              new PhpRemoteTransfer(project, null, remoteData.getRemoteSdkCredentials(project, false)).downloadFromRemote(mappings);
              // A refreshing lookup is needed because the file was written outside the virtual
              // file system, which would otherwise not see it.
              VirtualFile localFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(localFilePath);

              if (localFile != null) {
                // The processor receives both the remote path and the downloaded local copy.
                selectedFileProcessor.consume(Pair.create(remotePath.path, localFile));
              } else {
                LOG.warn("Can not find local file by path: " + localFilePath);
              }
            }
            catch (ExecutionException e) {
              LOG.warn("Failed to download remote file", e);
            }
            catch (InterruptedException e) {
              LOG.warn("File download was interrupted", e);
            }
          }
        }
      }
    };

    // The consumer above is handed to a new credentials producer, which supplies the interpreter's
    // credentials to it.
    new PhpRemoteCredentialsProducer(project, getRemoteData(data)).produce(consumer);
  }

  @Override
  public String getRemoteHost(@NotNull Project project, @NotNull String interpreterName, @NotNull PhpSdkAdditionalData data) {
    // Non-remote data and lookup failures both yield null; failures are logged as warnings.
    if (data instanceof PhpRemoteSdkAdditionalData) {
      PhpRemoteSdkAdditionalData remote = (PhpRemoteSdkAdditionalData)data;
      try {
        return PhpRemoteProcessManager.getInstance(remote).getRemoteHost(project, interpreterName, remote);
      }
      catch (ExecutionException e) {
        LOG.warn(e);
      }
    }
    return null;
  }

  @Override
  public @Nullable String getPathToHelpers(@NotNull PhpSdkAdditionalData data) {
    // Helpers path is only known for remote data; any other data gives null.
    return data instanceof PhpRemoteSdkAdditionalData ? ((PhpRemoteSdkAdditionalData)data).getHelpersPath() : null;
  }

  @Override
  public @Nullable PhpSdkHelpersManager getHelpersManager(@NotNull PhpSdkAdditionalData data) throws ExecutionException {
    // Unlike the sibling lookups, an ExecutionException from the manager is propagated to the
    // caller instead of logged.
    if (data instanceof PhpRemoteSdkAdditionalData) {
      PhpRemoteSdkAdditionalData remote = (PhpRemoteSdkAdditionalData)data;
      return PhpRemoteProcessManager.getInstance(remote).getSdkHelpersManager(remote);
    }
    return null;
  }

  @Override
  public @Nullable PhpCoverageResultManager getCoverageResultManager(@NotNull PhpSdkAdditionalData data) {
    if (data instanceof PhpRemoteSdkAdditionalData) {
      PhpRemoteSdkAdditionalData remote = (PhpRemoteSdkAdditionalData)data;
      try {
        return PhpRemoteProcessManager.getInstance(remote).getCoverageResultManager(remote);
      }
      catch (ExecutionException e) {
        LOG.warn(e);
      }
    }
    return null;
  }

  @Override
  public @Nullable PhpSdkFileTransfer getSdkFileTransfer(@NotNull PhpSdkAdditionalData data) {
    if (data instanceof PhpRemoteSdkAdditionalData) {
      PhpRemoteSdkAdditionalData remote = (PhpRemoteSdkAdditionalData)data;
      try {
        return PhpRemoteProcessManager.getInstance(remote).getSdkFileTransfer(remote);
      }
      catch (ExecutionException e) {
        LOG.warn(e);
      }
    }
    return null;
  }

  @Override
  public @NotNull Map<String, String> getSdkProperties(@NotNull PhpSdkAdditionalData data) {
    if (data instanceof PhpRemoteSdkAdditionalData) {
      PhpRemoteSdkAdditionalData remote = (PhpRemoteSdkAdditionalData)data;
      // A failed lookup falls back silently to an empty map, without logging.
      try {
        return PhpRemoteProcessManager.getInstance(remote).getSdkProperties(remote);
      }
      catch (ExecutionException ignored) {
      }
    }
    return Collections.emptyMap();
  }

  @Override
  public @Nullable PhpDebugErrorDetector newErrorDetector(@NotNull Project project, @NotNull PhpSdkAdditionalData data) {
    // Returns null for non-remote data or when the manager lookup fails, after logging the
    // failure.
    if (data instanceof PhpRemoteSdkAdditionalData) {
      PhpRemoteSdkAdditionalData remote = (PhpRemoteSdkAdditionalData)data;
      try {
        return PhpRemoteProcessManager.getInstance(remote).newErrorDetector(project, remote);
      }
      catch (ExecutionException e) {
        LOG.warn(e);
      }
    }
    return null;
  }
}
