package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.tools.quality.QualityToolAnnotator;
import com.jetbrains.php.tools.quality.QualityToolValidationInspection;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reports the code PHP CS Fixer would change; its options live in the project's PhpCSFixerOptionsConfiguration.
 */
public class PhpCSFixerValidationInspection extends QualityToolValidationInspection<PhpCSFixerValidationInspection> {
  @Override
  public String @NotNull [] getGroupPath() {
    return PhpInspection.GROUP_PATH_GENERAL;
  }

  @Override
  public @NotNull String getShortName() {
    return getClass().getSimpleName();
  }

  @Override
  protected @NotNull QualityToolAnnotator<PhpCSFixerValidationInspection> getAnnotator() {
    return PhpCSFixerAnnotatorProxy.INSTANCE;
  }

  @Override
  public String getToolName() {
    return "PHP CS Fixer";
  }

  /**
   * The "fix" command for the file at the path with the project's rules: "Custom" names a config file, any other
   * standard a rule set. A dry run only reports the changes, as an XML report with the diff.
   */
  public @NotNull List<String> getCommandLineOptions(@NotNull String filePath, boolean dryRun, @NotNull Project project) {
    PhpCSFixerOptionsConfiguration configuration = PhpCSFixerOptionsConfiguration.getInstance(project);
    List<String> options = new ArrayList<>();
    options.add("fix");
    if (dryRun) {
      options.add("--dry-run");
      options.add("--diff");
      options.add("--verbose");
      options.add("--format=xml");
    }
    String standard = configuration.getCodingStandard();
    if ("Custom".equals(standard)) {
      if (StringUtil.isNotEmpty(configuration.getRulesetPath())) {
        options.add("--config=" + configuration.getRulesetPath());
      }
    }
    else if (StringUtil.isNotEmpty(standard)) {
      options.add("--rules=@" + standard);
    }
    if (configuration.isAllowRiskyRules()) {
      options.add("--allow-risky=yes");
    }
    options.add(filePath);
    return options;
  }
}
