/*
 * Connects PHP CS Fixer to the rate-limited quality tool annotator through one shared instance.
 * That instance supplies the tool type, the project's rate-limit settings, the command-line
 * options, the working directory and the environment. It also creates the processor that turns the
 * tool's output into messages. The inspection builds the options around the checked file's path.
 * The working directory follows the custom ruleset file when one is configured.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathUtil;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;
import com.jetbrains.php.tools.quality.QualityToolRateLimitSettings;
import com.jetbrains.php.tools.quality.RateLimitedQualityToolAnnotator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCSFixerAnnotatorProxy extends RateLimitedQualityToolAnnotator<PhpCSFixerValidationInspection> {

  /**
   * One shared instance is enough because the class holds no fields of its own.
   */
  public static final PhpCSFixerAnnotatorProxy INSTANCE = new PhpCSFixerAnnotatorProxy();

  @NotNull
  @Override
  protected PhpCSFixerQualityToolType getQualityToolType() {
    return PhpCSFixerQualityToolType.INSTANCE;
  }

  @Override
  protected @NotNull QualityToolRateLimitSettings getRateLimitSettings(@NotNull Project project) {
    return PhpCSFixerOptionsConfiguration.getInstance(project).getRateLimitSettings();
  }

  @Override
  protected @NotNull List<String> getOptions(@Nullable String path,
                                             @NotNull PhpCSFixerValidationInspection inspection,
                                             @Nullable InspectionProfile profile,
                                             @NotNull Project project) {
    // The parameter is declared nullable, but the options are built around the file path, so a
    // path is required here; the assert only fires when assertions are enabled.
    assert path != null;
    return inspection.getCommandLineOptions(path, true, project);
  }

  @Override
  protected String getWorkingDir(@NotNull Project project, @NotNull PhpCSFixerValidationInspection inspection) {
    PhpCSFixerOptionsConfiguration configuration = PhpCSFixerOptionsConfiguration.getInstance(project);
    // With the "Custom" standard and a non-empty ruleset path, the tool runs from the ruleset's
    // directory, e.g. /p/conf/.php-cs-fixer.php gives /p/conf; otherwise it runs from the project
    // base path.
    return "Custom".equals(configuration.getCodingStandard()) &&
           StringUtil.isNotEmpty(configuration.getRulesetPath())
           ? PathUtil.getParentPath(configuration.getRulesetPath())
           : project.getBasePath();
  }

  @Override
  protected Map<String, String> getEnvironment() {
    Map<String, String> result = new HashMap<>();
    result.put("PHP_CS_FIXER_ALLOW_RISKY", "yes");
    // The risky-rules flag is put in first, so a value for the same key from the base environment
    // overrides it.
    result.putAll(super.getEnvironment());
    return result;
  }

  @Override
  protected QualityToolMessageProcessor createMessageProcessor(@NotNull QualityToolAnnotatorInfo<PhpCSFixerValidationInspection> collectedInfo) {
    // A new processor is made for each run because each processor keeps its own set of already
    // reported ranges.
    return new PhpCSFixerMessageProcessor(collectedInfo);
  }

  @Override
  protected boolean runOnTempFiles() {
    // The registry key is read on every call, so toggling it takes effect on the next run.
    return Registry.is("php.cs.fixer.temp.file");
  }
}
