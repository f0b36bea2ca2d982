/*
 * Finds a test framework's version by running its executable as a script under the configured PHP
 * interpreter with version options, then handing stdout to a subclass parser. getVersion checks
 * the path, getCommandOutput builds a helper command for a local or remote interpreter and runs
 * it, and parse turns the text into the result type V. Static helpers resolve an executable path
 * inside a vendor directory on Windows and compare dotted version strings.
 */
package com.jetbrains.php;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRunUtil;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpTestFrameworkVersionDetector<V> {
  private static final Logger LOG = Logger.getInstance(PhpTestFrameworkVersionDetector.class.getName());

  @NotNull
  private static final String[] VERSION_OPTIONS = {"--version"};

  @NotNull
  public V getVersion(@NotNull final Project project, @NotNull final PhpInterpreter interpreter, @Nullable final String executable) throws ExecutionException {
    final String name = getPresentableName();

    // A null or empty executable path fails before any process is started.
    if (StringUtil.isEmpty(executable)) {
      throw new ExecutionException(PhpBundle.message("php.test.framework.version.path.to.exe.is.invalid", name));
    }

    String output = getCommandOutput(project, interpreter, executable);
    if (StringUtil.isEmpty(output)) {
      // The message lists the options as Arrays.toString prints them, e.g. "[--version]".
      String options = Arrays.toString(getVersionOptions());
      throw new ExecutionException(PhpBundle.message("php.test.framework.version.detector.empty.output", name, options));
    }

    return parse(output);
  }

  @NotNull
  protected String[] getVersionOptions() {
    return VERSION_OPTIONS;
  }

  @NotNull
  abstract protected String getPresentableName();

  /**
   * Receives the stdout of the version command; may throw ExecutionException when the text cannot
   * be understood.
   */
  @NotNull
  abstract protected V parse(@NotNull String output) throws ExecutionException;

  @NotNull
  protected String getTitle() {
    return PhpBundle.message("php.test.framework.version.getting.version.title", getPresentableName());
  }

  private String getCommandOutput(@NotNull final Project project, @NotNull final PhpInterpreter interpreter, @NotNull String executable)
    throws ExecutionException {
    final String phpBinaryPath = interpreter.getPathToPhpExecutable();
    // Without a PHP binary path nothing can be run, so this fails before the command is built.
    if (StringUtil.isEmpty(phpBinaryPath)) {
      throw new ExecutionException(PhpBundle.message("validation.value.is.not.specified.or.invalid", "PHP Interpreter"));
    }
    final PhpCommandSettings command = PhpCommandSettings.createHelperCommand(phpBinaryPath, interpreter.isRemote());
    // The executable runs as a PHP script, with each version option added as an argument after it,
    // e.g. php <executable> --version.
    command.setScript(executable);
    final String[] options = getVersionOptions();
    for (String option : options) {
      command.addArgument(option);
    }
    final GeneralCommandLine commandLine = command.createGeneralCommandLine();
    final boolean isRemote = interpreter.isRemote();
    final PhpSdkAdditionalData data = interpreter.getPhpSdkAdditionalData();

    // The interpreter's SDK data and remote flag are passed along so the command can also run on a
    // remote interpreter, under the title from getTitle.
    final ProcessOutput output = PhpExecutionUtil.getProcessOutput(
      project, data, commandLine, getTitle(), null, 30000, isRemote);

    final String stderr = output.getStderr();
    final String stdout = output.getStdout();

    // Empty stdout is a failure, with stderr as the message; stderr alongside non-empty stdout is
    // only logged at debug level.
    if (StringUtil.isEmpty(stdout)) {
      throw new ExecutionException(stderr);
    }
    if (StringUtil.isNotEmpty(stderr)) {
      LOG.debug("Error on executing '" + commandLine.toString() +"': " + stderr);
    }
    return stdout;
  }

  @Nullable
  public static String getPathToExecutable(@NotNull String toolName, @Nullable String path, boolean isLocal) {
    // Non-local, empty and .phar paths are returned unchanged.
    if (!isLocal || StringUtil.isEmpty(path) || StringUtil.endsWith(path, ".phar")) return path;
    String scriptName = PathUtil.getFileName(path);

    if (SystemInfo.isWindows) {
      int attempt = 0;
      String parent = path;
      // Checks the path itself and then at most two parent levels for a directory named vendor.
      // For C:\p\vendor\bin\phpunit.bat, the path and then C:\p\vendor\bin are not vendor, and
      // C:\p\vendor is reached on the second step.
      while (!isVendorDir(parent) && attempt < 2) {
        parent = PathUtil.getParentPath(parent);
        ++attempt;
      }

      if (isVendorDir(parent)) {
        String name = StringUtil.toLowerCase(toolName);
        String script = FileUtil.getNameWithoutExtension(scriptName);
        // Looks for vendor/<tool>/<tool>/bin/<script> first, then the same path without bin, with
        // the tool name lowercased and the script extension dropped. For tool PHPUnit this gives
        // C:\p\vendor\phpunit\phpunit\bin\phpunit.
        VirtualFile file = PhpRunUtil.findFile(FileUtil.join(parent, name, name, "bin", script));

        if (file == null) {
          file = PhpRunUtil.findFile(FileUtil.join(parent, name, name, script));
        }
        if (file != null) {
          return file.getPath();
        }
      }
    }
    else {
      // Outside Windows, an existing file's canonical path replaces the given one; if no file is
      // found anywhere, the original path is returned.
      VirtualFile file = PhpRunUtil.findFile(path);
      if (file != null) {
        return file.getCanonicalPath();
      }
    }

    return path;
  }

  private static boolean isVendorDir(@NotNull String parent) {
    // Compared with FileUtil.namesEqual, which follows the file system's case rules, so "Vendor"
    // matches where names are case-insensitive.
    return FileUtil.namesEqual(PathUtil.getFileName(parent), "vendor");
  }

  /**
   * @return positive - version1 > version2, 0 - version1 = version2, negative - version1 < version2
   */
  public static int versionCompare(@NotNull String version1, @NotNull String version2) {
    final String[] tokens1 = version1.split("\\.");
    final String[] tokens2 = version2.split("\\.");

    final int minLength = Math.min(tokens1.length, tokens2.length);
    for (int i = 0; i < minLength; ++i) {
      int result;

      try {
        // Components are compared as numbers after trimming, so "1.10" is greater than "1.9".
        int first = Integer.parseInt(tokens1[i].trim());
        int second = Integer.parseInt(tokens2[i].trim());
        result = Integer.compare(first, second);
      }
      catch (NumberFormatException e) {
        // If either component is not a number, the untrimmed strings are compared instead;
        // "0-beta" against "0" gives a positive result.
        result = tokens1[i].compareTo(tokens2[i]);
      }

      if (result != 0) {
        return result;
      }
    }

    // When all shared components are equal, the version with more components is greater, so "5.4"
    // is less than "5.4.0".
    return Integer.compare(tokens1.length, tokens2.length);
  }
}
