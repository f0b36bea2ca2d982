package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;
import com.jetbrains.php.tools.quality.QualityToolReformatFile;
import com.jetbrains.php.tools.quality.QualityToolType;
import com.jetbrains.php.tools.quality.QualityToolValidationException;
import com.jetbrains.php.tools.quality.QualityToolsExternalFormatterConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reformats files in place with PHP CS Fixer's "fix" command and the project's rules.
 */
public class PhpCSFixerReformatFile extends QualityToolReformatFile {
  @Override
  public QualityToolType getQualityToolType() {
    return PhpCSFixerQualityToolType.INSTANCE;
  }

  /** Options as they are; the files (the arguments that are no options or command) as paths, mapped for the interpreter. */
  @Override
  protected void fillArguments(List<String> options, PhpCommandSettings settings, String phpCsFixerWorkDir) {
    for (String option : options) {
      if (option.startsWith("-") || option.equals("fix")) {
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
      return PhpCSFixerProjectConfiguration.getInstance(project).findSelectedConfiguration(project);
    }
    catch (QualityToolValidationException e) {
      return null;
    }
  }

  @Override
  protected String getName() {
    return QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CS_FIXER.toString();
  }

  /** The "fix" command with the project's rules for the first file; the other files follow as further paths. */
  @Override
  public @NotNull List<String> getOptions(@NotNull Project project, VirtualFile... files) {
    if (files.length == 0) return new ArrayList<>();
    List<String> options = new PhpCSFixerValidationInspection().getCommandLineOptions(files[0].getPath(), false, project);
    for (int i = 1; i < files.length; i++) {
      options.add(files[i].getPath());
    }
    return options;
  }
}
