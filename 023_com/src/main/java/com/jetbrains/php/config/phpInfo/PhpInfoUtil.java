/*
 * Runs a PHP interpreter's phpinfo.php helper script and turns its XML output into a PhpInfo;
 * separately, it pulls the php.ini path out of php --ini text. The interpreter-based getPhpInfo
 * calls getPhpInfoInternal, which gathers the binary path and options. That passes them to the
 * public overload, which builds the command, locates the helper script, runs it and hands the
 * output to parsePhpInfo. parsePhpInfo trims stray text with prepareOutput and feeds the rest to a
 * SAX reader driving PhpInfoHandler. Parse failures surface as ExecutionException, and the
 * nullable entry point turns execution and interruption failures into null.
 */
package com.jetbrains.php.config.phpInfo;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkHelpersManager;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.run.PhpExecutionUtil;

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
  /**
   * Label searched for in php --ini output; the ini path follows it on the same line.
   */
  private static final String CONFIGURATION_FILE_PHP_INI = "Configuration File (php.ini) Path:";
  private static final String XML_HEADER = "<?xml version=\"1.0\"?>";
  private static final String PHP_END_TAG = "</php>";
  /**
   * 30 * 1000 = 30000, passed to PhpExecutionUtil.getProcessOutput as the run's timeout.
   */
  private static final int TIMEOUT = 30 * 1000;
  public static final String PHPINFO_HELPER_SCRIPT_NAME = "phpinfo.php";

  private PhpInfoUtil() {
  }

  @NotNull
  private static PhpInfo parsePhpInfo(@NotNull ProcessOutput output) throws ExecutionException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Parsing validation output: " + output.getStdout());
    }
    try {
      final XMLReader xr = XMLReaderFactory.createXMLReader();
      // Turning off both external entity features keeps the parser from loading external content
      // named in the report.
      xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      final PhpInfoHandler handler = new PhpInfoHandler();
      xr.setContentHandler(handler);

      xr.parse(new InputSource(new StringReader(prepareOutput(output.getStdout()))));
      // Throws PhpInfoParseException when version, path separator or include_path is missing,
      // which the catch below wraps.
      final PhpInfo phpInfo = handler.getPhpInfo();
      return  phpInfo;
    }
    catch (SAXException | IOException | PhpInfoHandler.PhpInfoParseException e) {
      // The full stdout is logged at warn level so a failing report can be inspected.
      LOG.warn("Failed to parse validation output: " + output.getStdout());
      throw new ExecutionException(PhpBundle.message("php.interpreter.info.failed.to.parse.validation.script"), e);
    }
  }

  @NotNull
  private static String prepareOutput(@NotNull String output) {
    // cut the XML document out of any text printed around it
    final int startCorrectXmlTag = output.indexOf(XML_HEADER);
    // The end tag is searched from the header on, or from 0 when no header exists. Example: for
    // "Notice\n<?xml version=\"1.0\"?><php>…</php>\n" the start is 7 and the trailing newline
    // makes the length exceed the end of the tag, so only the header-to-end-tag part is kept.
    final int endCorrectXmlTag = output.indexOf(PHP_END_TAG, Math.max(0, startCorrectXmlTag));
    if (endCorrectXmlTag >= 0 && output.length() > endCorrectXmlTag + PHP_END_TAG.length()) {
      return output.substring(Math.max(0, startCorrectXmlTag), endCorrectXmlTag + PHP_END_TAG.length());
    }
    else if (startCorrectXmlTag > 0) {
      return output.substring(startCorrectXmlTag);
    }
    // Header at index 0 or absent, with nothing after an end tag: the text is returned unchanged.
    return output;
  }

  @Nullable
  public static PhpInfo getPhpInfo(@NotNull Project project, @NotNull PhpInterpreter interpreter, @Nullable JComponent parent) {
    try {
      return getPhpInfoInternal(project, interpreter, parent);
    }
    catch (ExecutionException |InterruptedException e) {
      // Failures are logged only at debug level; callers see just null.
      LOG.debug(e);

      return null;
    }
  }

  @NotNull
  private static PhpInfo getPhpInfoInternal(@NotNull Project project, @NotNull PhpInterpreter interpreter, @Nullable JComponent parent)
    throws ExecutionException, InterruptedException {
    String phpBinaryPath = interpreter.getPathToPhpExecutable();
    if (StringUtil.isEmpty(phpBinaryPath)) {
      throw new ExecutionException(PhpBundle.message("validation.value.is.not.specified.or.invalid", "PHP Interpreter"));
    }
    // The debugger extension is appended as a Zend extension option, so the report is taken with
    // it loaded.
    final List<PhpConfigurationOption> options = PhpConfigurationOption.convert(interpreter.getConfigurationOptions());
    final String debugger = interpreter.getDebuggerExtension();
    if (StringUtil.isNotEmpty(debugger)) {
      options.add(PhpConfigurationOption.createZendExtensionOption(debugger));
    }
    return getPhpInfo(project, phpBinaryPath, interpreter.getPhpSdkAdditionalData(), options, parent);
  }

  @NotNull
  public static PhpInfo getPhpInfo(@NotNull Project project,
                                   @NotNull String phpBinaryPath,
                                   @NotNull PhpSdkAdditionalData data,
                                   @NotNull List<PhpConfigurationOption> options,
                                   @Nullable JComponent parent)
    throws ExecutionException, InterruptedException {

    // The second argument is true only when the SDK data is remote.
    final PhpCommandSettings command = PhpCommandSettings.createHelperCommand(phpBinaryPath,
                                                                              data instanceof RemoteSdkAdditionalData);
    command.addConfigurationOptions(options);

    final PhpSdkHelpersManager helpersManager = PhpSdkHelpersManager.getHelpersManager(data);
    final String scriptName = helpersManager.getHelperScript(project, PHPINFO_HELPER_SCRIPT_NAME, parent);
    // An empty script path from the helpers manager aborts before any process is started.
    if (StringUtil.isEmpty(scriptName)) {
      throw new ExecutionException("Can not find '" + PHPINFO_HELPER_SCRIPT_NAME + "' helper script");
    }
    LOG.debug("Loaded helper: " + scriptName);
    command.setScript(scriptName);

    final String title = PhpBundle.message("analyzing.php.sdk");
    final GeneralCommandLine commandLine = command.createGeneralCommandLine();
    ProcessOutput output = PhpExecutionUtil.getProcessOutput(project, data, commandLine, title, parent, TIMEOUT);

    // Stderr is only logged; whether the run counts as failed is decided by parsing stdout.
    final String err = output.getStderr();
    if (StringUtil.isNotEmpty(err)) {
      LOG.debug("Error on executing '" + commandLine.toString() + "': " + err);
    }
    return parsePhpInfo(output);
  }

  @NotNull
  public static String parsePhpIniOutput(@NotNull String output) throws ExecutionException {
    // The first line containing the label wins. The path is cut after the label's length counted
    // from the line start, e.g. "Configuration File (php.ini) Path: /etc/php" gives "/etc/php"
    // after trimming. With no such line, an exception carries the whole output.
    String[] split = StringUtil.splitByLines(output);
    for (String line : split) {
      int index = line.indexOf(CONFIGURATION_FILE_PHP_INI);
      if (index >= 0) {
        String path = line.substring(CONFIGURATION_FILE_PHP_INI.length());
        return path.trim();
      }
    }
    throw new ExecutionException("Failed to parse php --ini output: " + output);
  }
}
