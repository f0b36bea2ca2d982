/*
 * Expands the PhpExecutable macro to the command that runs PHP: when the data context has a
 * project, getPhpCommand joins that project's configured PHP home with the executable name, and
 * with no project or an empty home the bare executable name is returned.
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

public class PhpExecutableMacro extends Macro {
  @Override
  public String getName() {
    return "PhpExecutable";
  }

  @Override
  public String getDescription() {
    return PhpBundle.message("php.executable.macro.description");
  }

  @Override
  public String expand(DataContext dataContext) throws ExecutionCancelledException {
    Project project = PlatformDataKeys.PROJECT.getData(dataContext);
    if (project != null) {
      return getPhpCommand(project);
    }
    return PhpProjectConfigurationFacade.PHP_EXECUTABLE;
  }

  public static String getPhpCommand(final Project project) {
    String phpHome = PhpProjectConfigurationFacade.getInstance(project).getPhpHome();
    if (!StringUtil.isEmpty(phpHome)) {
      // One trailing separator is trimmed before one is appended, so a home of /opt/php/ gives
      // /opt/php followed by a separator and the executable name, with no doubled separator.
      return StringUtil.trimEnd(FileUtil.toSystemDependentName(phpHome), File.separator) + File.separator
                    + PhpProjectConfigurationFacade.PHP_EXECUTABLE;
    }

    return PhpProjectConfigurationFacade.PHP_EXECUTABLE;
  }
}
