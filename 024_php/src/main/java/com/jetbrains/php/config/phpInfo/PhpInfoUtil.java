/*
 * Obtains a PhpInfo for an interpreter by running the bundled phpinfo.php helper and parsing its
 * XML output, or by asking the remote interpreter manager when the interpreter is remote. A local
 * run builds a command, and getPhpConfiguration(PhpCommandSettings) sets the helper as its script
 * and captures the process output. prepareOutput and parsePhpInfoConfiguration then feed that text
 * to a PhpInfoHandler. The WithProgress variants wrap this in a progress dialog and turn failures
 * into null, while the other entry points report failures as ExecutionException.
 */
package com.jetbrains.php.config.phpInfo;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ScriptRunnerUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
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

  private static final Logger LOG = Logger.getInstance(PhpInfoUtil.class);

  public static final String PHPINFO_HELPER_SCRIPT_NAME = "phpinfo.php";
  public static final String XML_HEADER = "<?xml version=\"1.0\"?>";
  public static final String PHP_END_TAG = "</php>";

  private PhpInfoUtil() {
  }

  @Nullable
  public static PhpInfo getPhpConfiguration(@NotNull Project project, @NotNull PhpCommandSettings command) throws ExecutionException {
    // The project's configured interpreter decides which path runs, not the command: for a remote
    // interpreter the command is ignored and the remote manager loads the info itself.
    final PhpInterpreter phpInterpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    if (phpInterpreter != null && phpInterpreter.isRemote()) {
      final PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
      if (remoteInterpreterManager == null) {
        // A null manager means no remote implementation is available, so the call fails instead of
        // falling back to running the command locally.
        throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
      }
      return remoteInterpreterManager.loadPhpInfo(project, phpInterpreter.getPhpSdkAdditionalData(), null);
    }
    return getPhpConfiguration(command);
  }

  @Nullable
  public static PhpInfo getPhpConfiguration(@NotNull String phpBinary,
                                            @NotNull List<PhpConfigurationOption> configurationOptions) throws ExecutionException {
    PhpCommandSettings command = PhpCommandSettingsBuilder.createLocal(phpBinary);
    command.addConfigurationOptions(configurationOptions);
    return getPhpConfiguration(command);
  }

  @NotNull
  public static PhpInfo getPhpConfiguration(@NotNull PhpCommandSettings command) throws ExecutionException {
    final VirtualFile scriptFile = PhpExecutionUtil.getHelperScriptFile(PHPINFO_HELPER_SCRIPT_NAME);
    // The helper's VFS path is converted to local file-system form before it becomes the script
    // argument of the command line.
    String preparedScriptPath = PathUtil.getLocalPath(scriptFile.getPath());
    LOG.debug("Loaded helper: " + preparedScriptPath + " (" + scriptFile.getPath() + ')');
    command.setScript(preparedScriptPath);
    final PhpInfo info = parsePhpInfoConfiguration(ScriptRunnerUtil.getProcessOutput(command.createGeneralCommandLine()));
    assert info != null;
    return info;
  }

  public static PhpInfo parsePhpInfoConfiguration(@NotNull String output) throws ExecutionException {
    LOG.debug("Parsing validation output: " + output);
    try {
      final XMLReader xr = XMLReaderFactory.createXMLReader();
      // External general and parameter entities are switched off, so the parser does not load
      // content that the output refers to outside the string itself.
      xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      PhpInfoHandler handler = new PhpInfoHandler();
      xr.setContentHandler(handler);
      xr.parse(new InputSource(new StringReader(prepareOutput(output))));
      return handler.getPhpInfo();
    }
    catch (SAXException e) {
      // SAX, I/O and missing-field failures are all reported as the same ExecutionException, with
      // the original exception kept as its cause.
      throw new ExecutionException("Cannot parse configuration file", e);
    }
    catch (IOException e) {
      throw new ExecutionException("Cannot parse configuration file", e);
    }
    catch (PhpInfoHandler.PhpInfoParseException e) {
      throw new ExecutionException("Cannot parse configuration file", e);
    }
  }

  // Cuts the XML document out of the raw script output, dropping any surrounding text.
  public static String prepareOutput(@NotNull String output) {
    // For example, "Notice\n<?xml version=\"1.0\"?><php>...</php>\n" gives start 7 and an end
    // after it; because text follows the end tag, the substring from start to just past </php> is
    // returned. Without a header, start is -1 and Math.max clamps both the search and the cut to
    // position 0.
    int start = output.indexOf(XML_HEADER);
    int end = output.indexOf(PHP_END_TAG, Math.max(0, start));
    if (end >= 0 && output.length() > end + PHP_END_TAG.length()) {
      return output.substring(Math.max(0, start), end + PHP_END_TAG.length());
    }
    // This point is reached when no </php> was found or nothing follows it, so only text before
    // the header is dropped; with no header, or a header at position 0, the output is returned
    // unchanged.
    if (start > 0) {
      return output.substring(start);
    }
    else {
      return output;
    }
  }

  @Nullable
  public static PhpInfo getLocalPhpConfigurationWithProgress(@NotNull final Project project,
                                                             @NotNull final VirtualFile phpBinary,
                                                             @NotNull final List<PhpConfigurationOption> configurationOptions,
                                                             @Nullable final JComponent parentComponent) {
    LOG.debug("Calculating php info for " + phpBinary.getPresentableUrl());
    final Ref<PhpInfo> phpInfoRef = new Ref<PhpInfo>();
    // invokeAndWaitIfNeeded runs the block on the event dispatch thread and waits for it, and
    // runProcessWithProgressSynchronously shows a progress dialog that cannot be cancelled while
    // the helper runs; the Ref carries the result out of the anonymous Runnables.
    UIUtil.invokeAndWaitIfNeeded(new Runnable() {
      public void run() {
        ProgressManager.getInstance().runProcessWithProgressSynchronously(new Runnable() {
          public void run() {
            try {
              final PhpInfo configuration =
                getPhpConfiguration(phpBinary.getPresentableUrl(), configurationOptions);
              phpInfoRef.set(configuration);
            }
            catch (ExecutionException e) {
              // A failed run is logged at debug level only, so callers see null instead of an
              // exception.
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
                                                        @NotNull PhpInterpreter interpreter,
                                                        @Nullable final JComponent parentComponent) {
    if (interpreter.isRemote()) {
      final PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
      // Unlike getPhpConfiguration, a missing remote manager or a failed remote load returns null
      // here instead of throwing.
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
    final List<PhpConfigurationOption> configurationOptions = PhpConfigurationOption.convert(interpreter.getConfigurationOptions());
    final VirtualFile homeFile = PhpSdkType.getPhpBinary(interpreter.getHomePath());
    // A home path that does not resolve to a PHP binary yields null without running anything.
    if (homeFile == null) {
      return null;
    }
    return getLocalPhpConfigurationWithProgress(project, homeFile, configurationOptions, parentComponent);
  }
}
