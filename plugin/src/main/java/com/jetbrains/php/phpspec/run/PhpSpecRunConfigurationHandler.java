/*
 * Builds the phpspec command line for the shared test-run framework. prepareCommand runs first: it
 * sets a bundled helper script as the script, adds fixed phpspec arguments and passes the real
 * phpspec executable path in an environment variable. One scope method then appends the target.
 * Directory and file scopes append a path relative to the working directory. Method scope resolves
 * the method to its line and appends path:line. Type scope always fails. The handler holds no
 * per-run state, so one instance serves every configuration.
 */
package com.jetbrains.php.phpspec.run;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.testFramework.run.PhpTestRunConfigurationHandler;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("SpellCheckingInspection")
public class PhpSpecRunConfigurationHandler implements PhpTestRunConfigurationHandler {
  private static final Logger LOG = Logger.getInstance(PhpSpecRunConfigurationHandler.class);

  private static final PhpSpecRunConfigurationHandler ourInstance = new PhpSpecRunConfigurationHandler();
  /**
   * Name of the environment variable under which the launched process receives the phpspec
   * executable path.
   */
  private static final String PHPSPEC_HELPER_ENV_EXE = "IDE_PHPSPEC_EXE";

  public static PhpSpecRunConfigurationHandler getInstance() {
    return ourInstance;
  }

  @NotNull
  @Override
  public String getConfigFileOption() {
    // Option used to pass a configuration file to phpspec.
    return "-c";
  }

  @Override
  public void prepareCommand(
    @NotNull Project project,
    @NotNull PhpCommandSettings command,
    @NotNull String exe,
    @Nullable String version
  ) throws ExecutionException {
    String scriptFile = PhpExecutionUtil.getHelperScriptFile(project, "phpspec.php", command,
                                                             PhpSpecRunConfigurationHandler.class);
    // A missing helper script aborts the run before any argument is added.
    if (StringUtil.isEmpty(scriptFile)) {
      String message = PhpBundle.message("php.interpreter.base.configuration.interpreter.is.invalid", "PHPSpec tests", "PHPSpec");
      throw new ExecutionException(message);
    }
    command.setScript(scriptFile, false);
    command.addArgument("run");
    command.addArgument("--format=phpstorm");
    // Plain output and no interactive prompts, since the process runs under the IDE console.
    command.addArgument("--no-ansi");
    command.addArgument("--no-interaction");
    command.addEnv(PHPSPEC_HELPER_ENV_EXE, exe);
  }

  @Override
  public void runType(
    @NotNull Project project,
    @NotNull PhpCommandSettings command,
    @NotNull String type,
    @NotNull String workingDirectory
  ) throws ExecutionException {
    // phpspec has no run-by-type scope, so any type is rejected.
    throw new ExecutionException(PhpBundle.message("php.test.framework.validation.run.configuration.unsupported.type", type));
  }

  @Override
  public void runDirectory(
    @NotNull Project project,
    @NotNull PhpCommandSettings command,
    @NotNull String directory,
    @NotNull String workingDirectory
  ) {
    command.addRelativePathArgument(directory, workingDirectory);
  }

  @Override
  public void runFile(
    @NotNull Project project,
    @NotNull PhpCommandSettings command,
    @NotNull String file,
    @NotNull String workingDirectory
  ) {
    command.addRelativePathArgument(file, workingDirectory);
  }

  @Override
  public void runMethod(
    @NotNull Project project,
    @NotNull PhpCommandSettings command,
    @NotNull String filePath,
    @NotNull String methodName,
    @NotNull String workingDirectory
  ) {
    // phpspec targets a single spec by file and line, so the method name is converted to a line
    // number.
    PsiFile file = PhpRunUtil.findPsiFile(project, filePath);
    if (file instanceof PhpFile) {
      var specification = getSpecification((PhpFile)file, methodName);
      // If the file is not PHP or no class declares the name, nothing is appended for this scope.
      if (specification != null) {
        int offset = specification.getTextRange().getStartOffset();
        Document document = PsiDocumentManager.getInstance(project).getDocument(file);
        int line = document == null ? -1 : document.getLineNumber(offset) + 1;
        // The warning does not stop the argument from being added; the suffix is then ":-1".
        if (line < 0) {
          LOG.warn("Can not find method '" + methodName + "' in " + workingDirectory + File.separator + filePath);
        }
        command.addRelativePathArgument(filePath, workingDirectory, ":" + line);
      }
    }
  }

  @Nullable
  private static Method getSpecification(@NotNull PhpFile file, @Nullable String methodName) {
    // A blank name yields no specification, which leaves runMethod appending nothing.
    if (StringUtil.isEmptyOrSpaces(methodName)) {
      return null;
    }
    // Searches all classes in the file; when several declare the name, findAny leaves which one is
    // used unspecified.
    return PhpPsiUtil.findAllClasses(file).stream()
      .map(c -> c.findMethodByName(methodName))
      .filter(m -> m != null)
      .findAny()
      .orElse(null);
  }
}
