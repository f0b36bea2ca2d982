/*
 * Expands the PhpExecutable macro into the command that runs PHP for a project. expand takes the
 * project from the data context and hands it to getPhpCommand. If the project has a non-empty PHP
 * home, getPhpCommand joins that directory and the executable name; otherwise it returns the bare
 * executable name.
 */
package com.jetbrains.php.macro;

import com.intellij.ide.macro.Macro;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class PhpExecutableMacro extends Macro {
  public String getName() {
    return "PhpExecutable";
  }

  public String getDescription() {
    return PhpBundle.message("php.executable.macro.description");
  }

  @Override
  public String expand(DataContext dataContext) throws ExecutionCancelledException {
    final Project project = PlatformDataKeys.PROJECT.getData(dataContext);
    return getPhpCommand(project);
  }

  public static String getPhpCommand(@Nullable Project project) {
    // With no project there is no configuration to read, so the bare executable name is returned.
    if (project == null) return PhpProjectConfigurationFacade.PHP_EXECUTABLE;

    final String phpHome = PhpProjectConfigurationFacade.getInstance(project).getPhpHome();
    if (!StringUtil.isEmpty(phpHome)) {
      // The home path is first converted to system separators, then any trailing separator is
      // trimmed so it is not doubled. For example, "/usr/local/php/" becomes "/usr/local/php", and
      // a separator and the executable name are then appended.
      return StringUtil.trimEnd(FileUtil.toSystemDependentName(phpHome), File.separator) +
             File.separator +
             PhpProjectConfigurationFacade.PHP_EXECUTABLE;
    }

    return PhpProjectConfigurationFacade.PHP_EXECUTABLE;
  }
}
