/*
 * Plugs Pint into the shared reformat flow. getOptions builds the command-line options from the
 * files' paths through LaravelPintAnnotatorProxy, and fillArguments copies them into the command
 * settings. getCurrentConfiguration chooses the configuration to run, and getName supplies the
 * label of the LARAVEL_PINT formatter choice.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;
import com.jetbrains.php.tools.quality.QualityToolReformatFile;
import com.jetbrains.php.tools.quality.QualityToolType;
import com.jetbrains.php.tools.quality.QualityToolValidationException;
import com.jetbrains.php.tools.quality.QualityToolsExternalFormatterConfiguration;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reformats files in place with Laravel Pint and the project's Pint options.
 */
public class LaravelPintReformatFile extends QualityToolReformatFile {
  @Override
  public QualityToolType getQualityToolType() {
    return LaravelPintQualityToolType.INSTANCE;
  }

  /** Options as they are; the files (the arguments that are no options) as paths, mapped for the interpreter. */
  @Override
  protected void fillArguments(List<String> options, PhpCommandSettings settings, String workDir) {
    for (String option : options) {
      // Example: for the options ["--verbose", "/src/A.php"], "--verbose" is added as it is, and
      // "/src/A.php" goes through addPathArgument.
      if (option.startsWith("-")) {
        settings.addArgument(option);
      }
      else {
        settings.addPathArgument(option);
      }
    }
  }

  @Override
  protected QualityToolConfiguration getCurrentConfiguration(@NotNull Project project) {
    try {
      return LaravelPintProjectConfiguration.getInstance(project).findSelectedConfiguration(project);
    }
    catch (QualityToolValidationException e) {
      return null;
    }
  }

  @Override
  protected String getName() {
    // Uses the enum's display text, "Laravel Pint", so this name matches the formatter choice
    // shown in the settings.
    return QualityToolsExternalFormatterConfiguration.ExternalFormatter.LARAVEL_PINT.toString();
  }

  @Override
  public @NotNull List<String> getOptions(@NotNull Project project, VirtualFile... files) {
    return LaravelPintAnnotatorProxy.getCommandLineOptions(project, Arrays.stream(files).map(VirtualFile::getPath).toArray(String[]::new));
  }
}
