/*
 * Obtains a PhpInfo describing an interpreter, either through the remote interpreter manager or by
 * running a local binary. For a local binary it points the command at the phpinfo helper script
 * and runs it. prepareOutput then trims stray output around the XML, and a fresh PhpInfoHandler
 * parses the rest; errors surface as ExecutionException. Wrappers add a modal progress dialog or
 * turn failures into null. A separate path runs the binary with --ini and reads the configuration
 * directory from its text output.
 */
package com.jetbrains.php.config.phpInfo;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ScriptRunnerUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpSdkType;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public final class PhpInfoUtil {
  private final static Logger LOG = Logger.getInstance(PhpInfoUtil.class);

  /**
   * Name of the helper script run by the binary; the XML header and closing tag below mark where
   * its useful output starts and ends.
   */
  public static final String PHPINFO_HELPER_SCRIPT_NAME = "phpinfo.php";
  public static final String XML_HEADER = "<?xml version=\"1.0\"?>";
  public static final String PHP_END_TAG = "</php>";

  /**
   * Label searched for in the text printed by php --ini.
   */
  public static final String CONFIGURATION_FILE_PHP_INI = "Configuration File (php.ini) Path:";

  private PhpInfoUtil() {
  }

  @Nullable
  public static PhpInfo getPhpConfiguration(@NotNull Project project, @NotNull PhpCommandSettings command) throws ExecutionException {
    // The project's configured interpreter decides the route; when that interpreter is remote, the
    // given command is not used at all.
    PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    if (interpreter != null && interpreter.isRemote()) {
      PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager == null) {
        throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
      }
      return manager.loadPhpInfo(project, interpreter.getPhpSdkAdditionalData(), null);
    }
    return getPhpConfiguration(command);
  }

  @Nullable
  public static PhpInfo getPhpConfiguration(@NotNull final String phpBinary,
                                            @NotNull final List<PhpConfigurationOption> configurationOptions) throws ExecutionException {
    // Builds a local command for the binary and adds the options before the helper is attached and
    // run.
    PhpCommandSettings command = PhpCommandSettingsBuilder.createLocal(phpBinary);
    command.addConfigurationOptions(configurationOptions);
    return getPhpConfiguration(command);
  }

  @NotNull
  public static PhpInfo getPhpConfiguration(@NotNull PhpCommandSettings command) throws ExecutionException {
    // The helper script is located, converted to a local file system path and set as the command's
    // script before the command line is built, so the process runs that script.
    VirtualFile scriptFile = PhpExecutionUtil.getHelperScriptFile(PHPINFO_HELPER_SCRIPT_NAME);
    String preparedScriptPath = PathUtil.getLocalPath(scriptFile.getPath());
    LOG.debug("Loaded helper: " + preparedScriptPath + " (" + scriptFile.getPath() + ")");
    command.setScript(preparedScriptPath, false);

    // The process output is taken whole and handed to the parser; failures from running the
    // process or from parsing propagate as ExecutionException.
    return parsePhpInfoConfiguration(ScriptRunnerUtil.getProcessOutput(command.createGeneralCommandLine()));
  }

  public static PhpInfo parsePhpInfoConfiguration(@NotNull String output) throws ExecutionException {
    LOG.debug("Parsing validation output: " + output);
    try {
      XMLReader xr = XMLReaderFactory.createXMLReader();
      // the output is plain XML, external entities are never needed
      xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // A new handler per call matters because the handler keeps the first ini path it sees and
      // accumulates collections, so reusing one would mix documents.
      PhpInfoHandler handler = new PhpInfoHandler();
      xr.setContentHandler(handler);
      xr.parse(new InputSource(new StringReader(prepareOutput(output))));
      // Reached only after parse returns, when every element has been seen; missing required
      // values raise PhpInfoParseException here.
      return handler.getPhpInfo();
    }
    catch (SAXException e) {
      // All three failure kinds are wrapped with the same message, keeping the original exception
      // as the cause.
      throw new ExecutionException("Cannot parse configuration file", e);
    }
    catch (IOException e) {
      throw new ExecutionException("Cannot parse configuration file", e);
    }
    catch (PhpInfoHandler.PhpInfoParseException e) {
      throw new ExecutionException("Cannot parse configuration file", e);
    }
  }

  /**
   * Finds the XML header and the first </php> at or after it, treating a missing header as
   * position 0. Example: "warn<?xml version=\"1.0\"?><php></php>junk" has start 4 and text after
   * the end tag, so the first branch keeps exactly the header through </php>. Without "junk" the
   * length test fails and the second branch cuts only the leading "warn". With the header at 0 and
   * nothing after </php>, or with neither marker, the output is returned unchanged.
   */
  public static String prepareOutput(@NotNull String output) {
    int start = output.indexOf(XML_HEADER);
    int end = output.indexOf(PHP_END_TAG, Math.max(0, start));
    if (end >= 0 && output.length() > end + PHP_END_TAG.length()) {
      // cut extra output after </php>
      return output.substring(Math.max(0, start), end + PHP_END_TAG.length());
    }
    else if (start > 0) {
      // cut extra output before <?xml version="1.0"?>
      return output.substring(start);
    }
    return output;
  }

  @Nullable
  public static PhpInfo getLocalPhpConfigurationWithProgress(@NotNull final Project project,
                               @NotNull final VirtualFile phpBinary,
                               @NotNull final List<PhpConfigurationOption> configurationOptions,
                               @Nullable final JComponent parentComponent) {
    LOG.debug("Calculating php info for " + phpBinary.getPresentableUrl());
    // The Ref carries the result out of the anonymous runnables, which cannot assign a local
    // variable.
    final Ref<PhpInfo> phpInfoRef = new Ref<PhpInfo>();
    // invokeAndWaitIfNeeded blocks the caller until the synchronous progress run finishes, so
    // phpInfoRef is filled before it is read at the end.
    UIUtil.invokeAndWaitIfNeeded(new Runnable() {
      @Override
      public void run() {
        ProgressManager.getInstance().runProcessWithProgressSynchronously(new Runnable() {
          @Override
          public void run() {
            try {
              // The binary is passed by its presentable URL, which becomes the path of the local
              // command.
              PhpInfo configuration = PhpInfoUtil.getPhpConfiguration(phpBinary.getPresentableUrl(), configurationOptions);
              phpInfoRef.set(configuration);
            }
            catch (ExecutionException e) {
              // Failures reach only the debug log; the method then returns null.
              LOG.debug(e.getMessage());
              phpInfoRef.set(null);
            }
          }
        }, PhpBundle.message("analyzing.php.sdk"), false, project, parentComponent);
      }
    });
    return phpInfoRef.get();
  }

  @Nullable
  public static PhpInfo getPhpConfigurationWithProgress(@NotNull Project project,
                                                        @NotNull final PhpInterpreter interpreter,
                                                        @Nullable JComponent parentComponent) {
    // Remote interpreters go through the manager; a disabled manager or a failed load gives null
    // instead of an exception.
    if (interpreter.isRemote()) {
      PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
      if (remoteInterpreterManager == null) {
        return null;
      }
      try {
        return remoteInterpreterManager.loadPhpInfo(project, interpreter.getPhpSdkAdditionalData(), parentComponent);
      }
      catch (ExecutionException e) {
        LOG.debug(e.getMessage());
        return null;
      }
    }

    List<PhpConfigurationOption> configurationOptions = PhpConfigurationOption.convert(interpreter.getConfigurationOptions());
    // Locally the binary is looked up from the interpreter's home path; when none is found, null
    // is returned without running anything.
    VirtualFile phpBinary = PhpSdkType.getPhpBinary(interpreter.getHomePath());
    if (phpBinary == null) {
      return null;
    }
    return getLocalPhpConfigurationWithProgress(project, phpBinary, configurationOptions, parentComponent);
  }

  @Nullable
  public static String getPhpConfigurationDir(@NotNull String phpBinary) throws ExecutionException {
    PhpCommandSettings command = PhpCommandSettingsBuilder.createLocal(phpBinary);
    // Runs the binary with only --ini, with no helper script, and parses its plain text output.
    command.addArgument("--ini");
    return parsePhpIniOutput(ScriptRunnerUtil.getProcessOutput(command.createGeneralCommandLine()));
  }

  @Nullable
  public static String parsePhpIniOutput(@NotNull String output) throws ExecutionException {
    // Scans lines in order and returns from the first one containing the label. Example:
    // "Configuration File (php.ini) Path: /etc/php" yields "/etc/php", and a label with nothing
    // after it yields an empty string. If no line has the label, the whole output goes into the
    // exception message.
    for (String line : StringUtil.splitByLines(output)) {
      int i = line.indexOf(CONFIGURATION_FILE_PHP_INI);
      if (i >= 0) {
        // Cuts from the end of the label, wherever it starts on the line.
        return line.substring(i + CONFIGURATION_FILE_PHP_INI.length()).trim();
      }
    }
    throw new ExecutionException("Failed to parse php --ini output: " + output);
  }


  /**
   * Wraps getPhpInfoInternal and turns execution failures and interruption into null after debug
   * logging.
   */
  @Nullable
  public static PhpInfo getPhpInfo(@NotNull Project project, @NotNull PhpInterpreter interpreter, @Nullable JComponent parent) {
    try {
      return getPhpInfoInternal(project, interpreter, parent);
    }
    catch (ExecutionException |InterruptedException e) {
      LOG.debug(e);

      return null;
    }
  }


  /**
   * Asks the interpreter for its configuration: a remote interpreter through the remote interpreter
   * manager, a local one by running the binary with the given options.
   */
  @NotNull
  public static PhpInfo getPhpInfo(@NotNull Project project,
                                   @NotNull String phpBinaryPath,
                                   @Nullable com.jetbrains.php.config.interpreters.PhpSdkAdditionalData data,
                                   @NotNull List<PhpConfigurationOption> options,
                                   @Nullable JComponent parent) throws ExecutionException, InterruptedException {
    // The route is chosen by the type of the SDK data rather than by a flag on an interpreter; in
    // the remote case the binary path and options are ignored.
    if (data instanceof com.intellij.remote.RemoteSdkAdditionalData) {
      PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager == null) {
        throw new ExecutionException(PhpRemoteInterpreterManager.getRemoteInterpreterPluginIsDisabledErrorMessage());
      }
      return manager.loadPhpInfo(project, data, parent);
    }
    return getPhpConfiguration(phpBinaryPath, options);
  }

  /** The interpreter's configuration together with what the run tells that is not saved with it. */
  @NotNull
  public static kotlin.Pair<PhpInfo, PhpNonPersistedInfo> getWholePhpInfo(@NotNull Project project,
                                                                                             @NotNull String phpBinaryPath,
                                                                                             @Nullable com.jetbrains.php.config.interpreters.PhpSdkAdditionalData data,
                                                                                             @NotNull List<PhpConfigurationOption> options,
                                                                                             @Nullable JComponent parent)
    throws ExecutionException, InterruptedException {
    // The PhpInfo call is evaluated first, so any exception from it is thrown before the second
    // element is created.
    return new kotlin.Pair<>(getPhpInfo(project, phpBinaryPath, data, options, parent), new PhpNonPersistedInfo());
  }

  @NotNull
  private static PhpInfo getPhpInfoInternal(@NotNull Project project, @NotNull PhpInterpreter interpreter, @Nullable JComponent parent)
    throws ExecutionException, InterruptedException {
    // An empty executable path fails at once, before options are built or any process starts.
    String phpBinaryPath = interpreter.getPathToPhpExecutable();
    if (StringUtil.isEmpty(phpBinaryPath)) {
      throw new ExecutionException(PhpBundle.message("validation.value.is.not.specified.or.invalid", "PHP Interpreter"));
    }
    final List<PhpConfigurationOption> options = PhpConfigurationOption.convert(interpreter.getConfigurationOptions());
    final String debugger = interpreter.getDebuggerExtension();
    // When a debugger extension is set, an option built from it is appended after the
    // interpreter's own options, so the run that gathers the configuration includes it.
    if (StringUtil.isNotEmpty(debugger)) {
      options.add(PhpConfigurationOption.createZendExtensionOption(debugger));
    }
    return getPhpInfo(project, phpBinaryPath, interpreter.getPhpSdkAdditionalData(), options, parent);
  }
}
