/*
 * Finds out which version of a PHP test tool is installed by running the tool's script through the
 * configured PHP interpreter with version options and handing its standard output to a subclass
 * parser that returns a value of type V. getVersion checks the executable path, then
 * getCommandOutput builds a helper command from the interpreter's PHP binary, appends the options
 * and runs it. A run that prints nothing to stdout ends in an ExecutionException. Subclasses
 * supply the display name and the parser, and may replace the options. Static helpers resolve a
 * tool's script location from a local path and compare dotted version strings.
 */
package com.jetbrains.php;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.util.PhpOsUtil;

import java.util.Arrays;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpTestFrameworkVersionDetector<V> {
  private static final Logger LOG = Logger.getInstance(PhpTestFrameworkVersionDetector.class);
  private static final String[] VERSION_OPTIONS = {"--version"};

  @NotNull
  public V getVersion(@NotNull Project project,
                      @NotNull PhpInterpreter interpreter,
                      @Nullable String executable) throws ExecutionException {
    final String name = getPresentableName();
    // A null or empty executable fails here, before any process is started, and the message names
    // the tool.
    if (StringUtil.isEmpty(executable)) {
      throw new ExecutionException(PhpBundle.message("php.test.framework.version.path.to.exe.is.invalid", name));
    }

    final String output = getCommandOutput(project, interpreter, executable);
    if (StringUtil.isEmpty(output)) {
      throw new ExecutionException(PhpBundle.message("php.test.framework.version.detector.empty.output",
                                                     Arrays.toString(getVersionOptions())));
    }
    // parse only ever receives non-empty stdout; stderr is never passed to it.
    return parse(output);
  }

  /**
   * Both the command arguments and the empty-output message read these options, so an override
   * changes both.
   */
  protected String @NotNull [] getVersionOptions() {
    return VERSION_OPTIONS;
  }

  @NotNull
  protected abstract @Nls String getPresentableName();

  @NotNull
  protected @Nls String getTitle() {
    // Title for the process run, built from the subclass's presentable name.
    return PhpBundle.message("php.test.framework.version.getting.version.title", getPresentableName());
  }

  @NotNull
  protected abstract V parse(@NotNull String output) throws ExecutionException;

  private String getCommandOutput(@NotNull Project project,
                                  @NotNull PhpInterpreter interpreter,
                                  @NotNull String executable) throws ExecutionException {
    final String phpBinaryPath = interpreter.getPathToPhpExecutable();
    if (StringUtil.isEmpty(phpBinaryPath)) {
      throw new ExecutionException(PhpBundle.message("validation.value.is.not.specified.or.invalid", "PHP Interpreter"));
    }
    // The executable becomes the script and each option follows it as an argument, so by default
    // the command is the PHP binary, the tool script, then --version.
    final PhpCommandSettings command =
      PhpCommandSettings.createHelperCommand(project, phpBinaryPath, interpreter.isRemote(), interpreter);
    command.setScript(executable);
    for (String option : getVersionOptions()) {
      command.addArgument(option);
    }

    final GeneralCommandLine commandLine = command.createGeneralCommandLine();
    final PhpSdkAdditionalData data = interpreter.getPhpSdkAdditionalData();
    final ProcessOutput output =
      PhpExecutionUtil.getProcessOutput(project, data, commandLine, getTitle(), null, 30000);
    final String stderr = output.getStderr();
    final String stdout = output.getStdout();
    // When stdout is empty, the exception message is stderr if there is any, otherwise a message
    // containing the full command line.
    if (StringUtil.isEmpty(stdout)) {
      throw new ExecutionException(StringUtil.isNotEmpty(stderr)
                                   ? stderr
                                   : PhpBundle.message("php.test.framework.version.detector.empty.output", commandLine.getCommandLineString()));
    }
    // If stdout has text, stderr is only logged at debug level, so warnings printed by the tool do
    // not stop detection.
    if (StringUtil.isNotEmpty(stderr)) {
      LOG.debug("Error on executing '" + commandLine.toString() + "': " + stderr);
    }
    return stdout;
  }

  @Nullable
  public static String getPathToExecutable(@NotNull Project project,
                                           @NotNull String toolName,
                                           @Nullable String path,
                                           boolean isLocal) {
    // Remote paths, empty paths and .phar archives come back unchanged.
    if (!isLocal || StringUtil.isEmpty(path) || StringUtil.endsWith(path, ".phar")) {
      return path;
    }
    String toolFullName = PathUtil.getFileName(path);
    if (PhpOsUtil.isWindows(project)) {
      // Walk up at most two levels to find the vendor directory, then look for the script inside the tool's package
      int counter = 0;
      String currentPath = path;
      while (!isVendorDir(currentPath) && counter < 2) {
        currentPath = PathUtil.getParentPath(currentPath);
        counter++;
      }
      if (isVendorDir(currentPath)) {
        // Example: path C:/p/vendor/bin/phpunit.bat with toolName PHPUnit climbs twice to
        // C:/p/vendor, then tries C:/p/vendor/phpunit/phpunit/bin/phpunit and then
        // C:/p/vendor/phpunit/phpunit/phpunit.
        String name = StringUtil.toLowerCase(toolName);
        String toolShortName = FileUtilRt.getNameWithoutExtension(toolFullName);
        VirtualFile toolExecutable = PhpRunUtil.findFile(FileUtil.join(currentPath, name, name, "bin", toolShortName));
        if (toolExecutable == null) {
          toolExecutable = PhpRunUtil.findFile(FileUtil.join(currentPath, name, name, toolShortName));
        }
        if (toolExecutable != null) {
          return toolExecutable.getPath();
        }
      }
    }
    else {
      // Elsewhere the path is resolved to its canonical form, following symbolic links such as
      // those in vendor/bin.
      VirtualFile toolExecutable = PhpRunUtil.findFile(path);
      if (toolExecutable != null) {
        return toolExecutable.getCanonicalPath();
      }
    }
    // If nothing is found, the caller's path is kept as given.
    return path;
  }

  private static boolean isVendorDir(@NotNull String parent) {
    // namesEqual compares file names using the operating system's case rules, so Vendor matches on
    // case-insensitive systems.
    return FileUtil.namesEqual(PathUtil.getFileName(parent), "vendor");
  }

  public static int versionCompare(@NotNull String version1, @NotNull String version2) {
    // Segments are compared as trimmed integers, so 9.10 is newer than 9.9; a non-numeric segment
    // such as 0-beta falls back to plain string order.
    final String[] versions1 = version1.split("\\.");
    final String[] versions2 = version2.split("\\.");
    final int length = Math.min(versions1.length, versions2.length);

    for (int i = 0; i < length; i++) {
      int cmp;
      try {
        final int version1item = Integer.parseInt(versions1[i].trim());
        final int version2item = Integer.parseInt(versions2[i].trim());
        cmp = Integer.compare(version1item, version2item);
      }
      catch (NumberFormatException e) {
        cmp = versions1[i].compareTo(versions2[i]);
      }
      if (cmp != 0) {
        return cmp;
      }
    }
    // When all shared segments match, the version with more segments is greater, so 9.5 is less
    // than 9.5.1.
    return Integer.compare(versions1.length, versions2.length);
  }
}
