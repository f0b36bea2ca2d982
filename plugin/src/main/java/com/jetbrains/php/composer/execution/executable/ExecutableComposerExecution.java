/*
 * Runs Composer as an external executable given by one path string, and saves or loads that path
 * as an "executable" XML element. createProcessHandler starts the executable with the given
 * arguments and working directory through ScriptRunnerUtil. cancelProcess kills the started
 * process together with its child processes. Equality and hashing use only the path string. load
 * accepts only elements whose tag name matches what save writes, and returns null for any other
 * tag.
 */
package com.jetbrains.php.composer.execution.executable;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.OSProcessUtil;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ScriptRunnerUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.io.BaseOutputReader;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.statistics.ComposerExecutorStatProvider;

import java.util.List;
import java.util.Objects;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExecutableComposerExecution implements ComposerExecution, ComposerExecutorStatProvider {

  private static final String ROOT_TAG_NAME = "executable";
  private static final String EXECUTABLE_PATH_ATTRIBUTE = "path";
  /**
   * Never null, because the constructor turns null into an empty string; isConfigured treats empty
   * or blank as unconfigured.
   */
  @NotNull private final String executablePath;

  public ExecutableComposerExecution() {
    this(null);
  }

  public ExecutableComposerExecution(@Nullable String executablePath) {
    this.executablePath = StringUtil.notNullize(executablePath);
  }

  @Override
  public @NotNull ProcessHandler createProcessHandler(@NotNull Project project, @Nullable String workingDirectory, @NotNull List<String> arguments,
                                                      @NotNull String commandText)
    throws ExecutionException {
    // The handler factory uses reader options meant for a process that prints little output. It
    // also disables soft killing, so a stop request ends the process forcibly instead of asking it
    // to exit.
    return ScriptRunnerUtil.execute(executablePath, workingDirectory, null, ArrayUtilRt.toStringArray(arguments),
                                    null,
                                    commandLine -> {
                                      KillableColoredProcessHandler handler = new KillableColoredProcessHandler(commandLine) {
                                        @Override
                                        protected BaseOutputReader.@NotNull Options readerOptions() {
                                          return BaseOutputReader.Options.forMostlySilentProcess();
                                        }
                                      };
                                      handler.setShouldKillProcessSoftly(false);
                                      return handler;
                                    });
  }

  @Override
  public void cancelProcess(@NotNull ProcessHandler handler) {
    // The cast relies on createProcessHandler's KillableColoredProcessHandler, which is an
    // OSProcessHandler. killProcessTree also ends child processes that Composer started.
    final Process process = ((OSProcessHandler)handler).getProcess();
    OSProcessUtil.killProcessTree(process);
  }

  @Override
  public boolean isWellConfigured(@NotNull Project project, boolean isOnBackgroundThread) {
    if (StringUtil.isEmptyOrSpaces(executablePath)) {
      return false;
    }
    // check if we have full path
    if (executablePath.contains("\\") || executablePath.contains("/")) {
      return ComposerDataService.isWellConfigured(executablePath);
    }
    return true;
  }

  public @NotNull
  @NlsSafe String getExecutablePath() {
    return executablePath;
  }

  @Override
  public boolean isConfigured() {
    return !StringUtil.isEmptyOrSpaces(executablePath);
  }

  @Override
  public boolean isDefault() {
    // Only the exact string "composer" counts as the default; "/usr/bin/composer" does not.
    return "composer".equals(executablePath);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ExecutableComposerExecution that = (ExecutableComposerExecution)o;
    // Paths are compared as plain strings, so "composer" and a full path to the same file are not
    // equal.
    return getExecutablePath().equals(that.getExecutablePath());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getExecutablePath());
  }

  @Override
  public @NotNull Element save() {
    Element root = new Element(ROOT_TAG_NAME);
    ComposerUtils.writeAttribute(root, EXECUTABLE_PATH_ATTRIBUTE, executablePath);
    return root;
  }

  public static @Nullable ExecutableComposerExecution load(@NotNull Element root) {
    if (!ROOT_TAG_NAME.equals(root.getName())) {
      return null;
    }
    // The attribute may be missing; the constructor then stores an empty path, which isConfigured
    // reports as unconfigured.
    String executablePath = root.getAttributeValue(EXECUTABLE_PATH_ATTRIBUTE);
    return new ExecutableComposerExecution(executablePath);
  }
}
