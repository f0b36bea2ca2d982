/*
 * Expands the "PhpExecutable" macro into a command that starts the PHP interpreter configured for
 * the project. expand takes the project from the data context and passes it to getPhpCommand.
 * getPhpCommand falls back to the bare PhpProjectConfigurationFacade.PHP_EXECUTABLE name when
 * there is no project or no PHP home is set.
 */
package com.jetbrains.php.macro;

import com.intellij.ide.macro.Macro;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.run.PhpRunUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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
    public String expand(DataContext dataContext) {
        final Project project = CommonDataKeys.PROJECT.getData(dataContext);
        return getPhpCommand(project);
    }

    @NotNull
    public static String getPhpCommand(@Nullable final Project project) {
        if (project == null) {
            return PhpProjectConfigurationFacade.PHP_EXECUTABLE;
        }

        final String phpHome = PhpProjectConfigurationFacade.getInstance(project).getPhpHome();
        if (!StringUtil.isEmpty(phpHome)) {
            // The PHP home may name either a directory holding the interpreter or the interpreter
            // file itself, so it is looked up to tell the two apart.
            final VirtualFile homeFile = PhpRunUtil.findFileOrDirectory(phpHome, false);
            if ((homeFile != null) && homeFile.isDirectory()) {
                // The separator is trimmed before one is appended, so on Windows both "C:/php/"
                // and "C:/php" become "C:\php" followed by "\" and the executable name, with no
                // doubled separator.
                return StringUtil.trimEnd(FileUtil.toSystemDependentName(phpHome), File.separator) +
                    File.separator + PhpProjectConfigurationFacade.PHP_EXECUTABLE;
            }
            // When the home is not a found directory (for example a file, or a path that does not
            // exist), the configured value is used as the command, with only its separators
            // converted.
            return FileUtil.toSystemDependentName(phpHome);
        }

        return PhpProjectConfigurationFacade.PHP_EXECUTABLE;
    }
}
