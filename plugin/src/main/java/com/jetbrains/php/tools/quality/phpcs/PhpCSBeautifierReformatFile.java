package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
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
 * Reformats files with phpcbf, the fixer that comes with PHP_CodeSniffer, using the coding standard the project's
 * Code Sniffer inspection is set to.
 */
public class PhpCSBeautifierReformatFile extends QualityToolReformatFile {
  @Override
  public QualityToolType getQualityToolType() {
    return PhpCSQualityToolType.INSTANCE;
  }

  /** The phpcbf path kept beside the phpcs path. */
  @Override
  protected String getToolPath(QualityToolConfiguration settings) {
    return settings instanceof PhpCSConfiguration ? ((PhpCSConfiguration)settings).getPhpCodeBeautifierPath() : null;
  }

  /** Options as they are; the files (the arguments that are no options) as paths, mapped for the interpreter. */
  @Override
  protected void fillArguments(List<String> options, PhpCommandSettings settings, String phpCsFixerWorkDir) {
    for (String option : options) {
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
      return PhpCSProjectConfiguration.getInstance(project).findSelectedConfiguration(project);
    }
    catch (QualityToolValidationException e) {
      return null;
    }
  }

  @Override
  protected String getName() {
    return QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CBF.toString();
  }

  @Override
  public @NotNull List<String> getOptions(@NotNull Project project, VirtualFile... files) {
    List<String> options = new ArrayList<>();
    String standard = getCodingStandard(project);
    if (!standard.isEmpty()) {
      options.add("--standard=" + standard);
    }
    options.add("--encoding=utf-8");
    for (VirtualFile file : files) {
      options.add(file.getPath());
    }
    return options;
  }

  /** The standard the project's Code Sniffer inspection names (the ruleset path for Custom); empty for the tool's own. */
  private static @NotNull String getCodingStandard(@NotNull Project project) {
    InspectionToolWrapper<?, ?> wrapper = InspectionProjectProfileManager.getInstance(project).getCurrentProfile()
      .getInspectionTool(PhpCSQualityToolType.INSTANCE.getInspectionShortName(project), project);
    if (wrapper == null || !(wrapper.getTool() instanceof PhpCSValidationInspection)) return "";
    PhpCSValidationInspection inspection = (PhpCSValidationInspection)wrapper.getTool();
    return PhpCSConfigurationManager.CUSTOM_CODING_STANDARD.equals(inspection.CODING_STANDARD)
           ? inspection.CUSTOM_RULESET_PATH : inspection.CODING_STANDARD;
  }
}
