/*
 * Runs Composer through a named remote PHP interpreter and stores that choice as an XML element.
 * createProcessHandler resolves the interpreter name to PhpRemoteSdkAdditionalData and then to a
 * PhpRemoteScriptRunner, using two helpers that return a value or an error message as a pair. It
 * then builds a command line with the Composer path as the executable and maps the local working
 * directory to a remote one. The process is started on the event dispatch thread and wrapped in a
 * handler. getValidationMessage and isWellConfigured reuse the same helper chain without starting
 * anything, and save and load round-trip the two fields through attributes of an "interpreter"
 * element.
 */
package com.jetbrains.php.remote.composer;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.internal.statistic.utils.PluginInfoDetectorKt;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.jetbrains.php.composer.ComposerConfigurable;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.ComposerExecutionException;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.statistics.ComposerExecutorStatProvider;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.remote.PhpRemoteProcessManager;
import com.jetbrains.php.remote.PhpRemoteProcessRunner;
import com.jetbrains.php.remote.PhpRemoteScriptRunner;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerRemoteInterpreterExecution implements ComposerExecution, ComposerExecutorStatProvider {
  @NonNls private static final String ROOT_TAG_NAME = "interpreter";
  @NonNls private static final String INTERPRETER_NAME_ATTRIBUTE = "name";
  @NonNls private static final String COMPOSER_PATH_ATTRIBUTE = "composer";

  /**
   * Both fields may be null, because load passes through missing attributes, so every check uses
   * isEmptyOrSpaces rather than a plain null test.
   */
  private final String myInterpreterName;
  private final String myComposerPath;

  public ComposerRemoteInterpreterExecution(String interpreterName, String composerPath) {
    myInterpreterName = interpreterName;
    myComposerPath = composerPath;
  }

  @Nullable
  public String getInterpreterName() {
    return myInterpreterName;
  }

  @Nullable
  public String getComposerPath() {
    return myComposerPath;
  }

  @NotNull
  @Override
  public ProcessHandler createProcessHandler(@NotNull Project project,
                                             final String workingDir,
                                             @NotNull List<String> command,
                                             @NotNull String commandText) throws ExecutionException {
    // A non-null second element means failure and becomes the exception text; for example, a blank
    // name gives "Interpreter is not configured", and the runner lookup is never reached.
    Pair<PhpRemoteSdkAdditionalData, String> remoteDataOrErrorMessage = getRemoteDataOrErrorMessage(project, myInterpreterName);
    if (remoteDataOrErrorMessage.second != null) {
      throw new ExecutionException(remoteDataOrErrorMessage.second);
    }
    Pair<PhpRemoteScriptRunner, String> runnerOrErrorMessage = getRunnerOrErrorMessage(remoteDataOrErrorMessage.first);
    if (runnerOrErrorMessage.second != null) {
      throw new ExecutionException(runnerOrErrorMessage.second);
    }

    // The Composer path itself is the executable, and the command items follow as parameters in
    // their given order; no PHP binary is prepended here.
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.setExePath(myComposerPath);
    for (String s : command) {
      commandLine.addParameter(s);
    }

    final PhpRemoteSdkAdditionalData data = remoteDataOrErrorMessage.getFirst();
    final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
    if (manager == null) {
      throw new ExecutionException("PHP Remote Interpreter plugin is not installed.");
    }

    PhpRemoteScriptRunner remoteProcessRunner = runnerOrErrorMessage.getFirst();
    // A null or empty working directory skips mapping entirely, so no work directory is set on the
    // command line.
    if (!StringUtil.isEmpty(workingDir)) {
      PhpCommandLinePathProcessor pathMapper = manager.createPathMapper(project, data);
      // An unmapped directory fails with a two-part message whose "settings" part links to the
      // Composer settings page, letting the user add the missing mapping.
      if (!pathMapper.canProcess(workingDir)) {
        final ArrayList<Pair<String, ? extends HyperlinkInfo>> message = new ArrayList<>();
        message.add(Pair.create("Working directory \"" + workingDir + "\" is not mapped to a path for interpreter. " +
                                "Configure mappings in ", null));
        message.add(Pair.create("settings", new HyperlinkInfo() {
          @Override
          public void navigate(Project project) {
            PhpUiUtil.editConfigurable(project, new ComposerConfigurable(project, true));
          }

          @Override
          public boolean includeInOccurenceNavigation() {
            return false;
          }
        }));
        throw new ComposerExecutionException(message);
      }
      // The mapped remote path is used as the work directory; for the runner whose simple class
      // name equals the given string, the same path is also appended after the command as "-d
      // <dir>".
      String remoteWorkingDir = pathMapper.process(workingDir);
      commandLine.setWorkDirectory(remoteWorkingDir);
      if ("PhpDockerComposeRemoteProcessRunner".equals(remoteProcessRunner.getClass().getSimpleName())) {
        commandLine.addParameters("-d", remoteWorkingDir);
      }
    }

    // invokeAndWait blocks the caller until the lambda finishes on the event dispatch thread. The
    // lambda cannot throw checked exceptions, so its process or error is passed out through these
    // references and rethrown afterwards, with InterruptedException wrapped as an
    // ExecutionException.
    AtomicReference<Process> p = new AtomicReference<>();
    AtomicReference<ExecutionException> exception = new AtomicReference<>();
    ApplicationManager.getApplication().invokeAndWait(()  -> {
      try {
        p.set(remoteProcessRunner.startRemoteProcessWithoutHelpers(project, data, commandLine));
      }
      catch (ExecutionException e) {
        exception.set(e);
      }
      catch (InterruptedException e) { // wrap as ExecutionException
        exception.set(new ExecutionException(e));
      }
    });
    if (exception.get() != null) {
      throw exception.get();
    }
    Process process = p.get();

    // Output is decoded with the project's default charset, and the handler is given commandText
    // for display.
    ProcessHandler processHandler = remoteProcessRunner.createRemoteProcessHandler(process, commandText,
                                                             EncodingProjectManager.getInstance(project).getDefaultCharset(), data, true);
    return processHandler;
  }

  @NotNull
  private static Pair<PhpRemoteSdkAdditionalData, String> getRemoteDataOrErrorMessage(@NotNull Project project,
                                                                                      @Nullable String interpreterName) {
    // Checks run in order: a blank name, then an unknown interpreter, then a non-remote
    // interpreter, and the first failure's message is returned with a null value.
    if (StringUtil.isEmptyOrSpaces(interpreterName)) {
      return Pair.create(null, "Interpreter is not configured");
    }
    PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName);
    if (interpreter == null) {
      return Pair.create(null, "There is no '" + interpreterName + "' interpreter");
    }
    PhpSdkAdditionalData sdkAdditionalData = interpreter.getPhpSdkAdditionalData();
    if (!(sdkAdditionalData instanceof PhpRemoteSdkAdditionalData)) {
      return Pair.create(null, "There is no '" + interpreterName + "' remote interpreter");
    }
    return Pair.create(((PhpRemoteSdkAdditionalData)sdkAdditionalData), null);
  }

  @NotNull
  private static Pair<PhpRemoteScriptRunner, String> getRunnerOrErrorMessage(@NotNull PhpRemoteSdkAdditionalData remoteData) {
    try {
      // An ExecutionException from the manager and a runner that is not a PhpRemoteScriptRunner
      // both end in the same "not supported" message, which names the connection type.
      PhpRemoteProcessRunner processRunner = PhpRemoteProcessManager.getInstance(remoteData).getRemoteProcessRunner(remoteData);
      if (processRunner instanceof PhpRemoteScriptRunner) {
        return Pair.create((PhpRemoteScriptRunner)processRunner, null);
      }
    }
    catch (ExecutionException ignore) {
    }
    return Pair.create(null, "Interpreters of type " + remoteData.getRemoteConnectionType().getName() + " are not supported");
  }

  @Nullable
  static String getValidationMessage(@NotNull final Project project, @Nullable String interpreterName) {
    Pair<PhpRemoteSdkAdditionalData, String> remoteDataOrErrorMessage = getRemoteDataOrErrorMessage(project, interpreterName);
    if (remoteDataOrErrorMessage.second != null) {
      return remoteDataOrErrorMessage.second;
    }
    Pair<PhpRemoteScriptRunner, String> runnerOrErrorMessage = getRunnerOrErrorMessage(remoteDataOrErrorMessage.first);
    return runnerOrErrorMessage.second;
  }

  @Override
  public void cancelProcess(@NotNull ProcessHandler processHandler) {
    processHandler.destroyProcess();
  }

  @Override
  public boolean isWellConfigured(@NotNull Project project, boolean testExecutable) {
    if (StringUtil.isEmptyOrSpaces(myInterpreterName)) {
      return false;
    }
    if (StringUtil.isEmptyOrSpaces(myComposerPath)) {
      return false;
    }
    if (getValidationMessage(project, myInterpreterName) != null) {
      return false;
    }
    return true;
  }

  @Override
  public boolean isConfigured() {
    return !StringUtil.isEmptyOrSpaces(myInterpreterName) && !StringUtil.isEmptyOrSpaces(myComposerPath);
  }

  @Override
  public boolean isDefault() {
    return false;
  }

  @Nullable
  @Override
  public String getRemoteInterpreterType(@NotNull Project project) {
    // Produces a statistics label: "unconfigured", "lost" or "corrupted" for the three failure
    // cases, "local" when the connection type is null, "third.party" when the type's plugin is not
    // a vendor plugin, and otherwise the type name in lower case with spaces turned into hyphens,
    // so "Ab Cd" becomes "ab-cd".
    if (StringUtil.isEmptyOrSpaces(myInterpreterName)) {
      return "unconfigured";
    }
    PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(myInterpreterName);
    if (interpreter == null) {
      return "lost";
    }
    SdkAdditionalData sdkAdditionalData = interpreter.getSdkAdditionalData();
    if (!(sdkAdditionalData instanceof RemoteSdkAdditionalData)) {
      return "corrupted";
    }
    CredentialsType<?> remoteConnectionType = ((RemoteSdkAdditionalData)sdkAdditionalData).getRemoteConnectionType();
    // A null type counts as a vendor plugin here, which skips the plugin lookup; the ternary below
    // still maps that case to "local".
    boolean isJBPlugin = remoteConnectionType == null || PluginInfoDetectorKt.getPluginInfo(((Object)remoteConnectionType).getClass()).isDevelopedByJetBrains();
    return remoteConnectionType != null ? isJBPlugin ? StringUtil.replace(StringUtil.toLowerCase(remoteConnectionType.getName()), " ", "-") : "third.party" : "local";
  }

  @NotNull
  public Element save() {
    // Only the interpreter name and the Composer path are stored; the resolved remote data is
    // looked up again from the name on each run.
    Element element = new Element(ROOT_TAG_NAME);
    ComposerUtils.writeAttribute(element, INTERPRETER_NAME_ATTRIBUTE, myInterpreterName);
    ComposerUtils.writeAttribute(element, COMPOSER_PATH_ATTRIBUTE, myComposerPath);
    return element;
  }

  @Nullable
  public static ComposerRemoteInterpreterExecution load(@NotNull Element element) {
    // An element with any other tag yields null; missing attributes yield null fields, and such an
    // instance then reports isConfigured as false.
    if (!ROOT_TAG_NAME.equals(element.getName())) {
      return null;
    }
    String name = element.getAttributeValue(INTERPRETER_NAME_ATTRIBUTE);
    String composer = element.getAttributeValue(COMPOSER_PATH_ATTRIBUTE);
    return new ComposerRemoteInterpreterExecution(name, composer);
  }
}
