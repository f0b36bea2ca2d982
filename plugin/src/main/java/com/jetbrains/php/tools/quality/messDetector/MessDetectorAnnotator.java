/*
 * Supplies the mess detector specifics to the shared rate-limited annotator. These are the tool
 * type, the per-project rate limits, the command-line arguments, the message processor for the
 * tool's output and whether a temp file is analysed. The arguments come from `getOptions`, which
 * has three parts: the file argument, the report format and the enabled rulesets. It returns null
 * to skip the run when either the configuration or the rulesets are missing.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;
import com.jetbrains.php.tools.quality.QualityToolRateLimitSettings;
import com.jetbrains.php.tools.quality.RateLimitedQualityToolAnnotator;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final public class MessDetectorAnnotator extends RateLimitedQualityToolAnnotator<MessDetectorValidationInspection> {

  /**
   * Shared instance; the class holds no fields of its own, so one object serves every caller.
   */
  static final MessDetectorAnnotator INSTANCE = new MessDetectorAnnotator();

  @NotNull
  @Override
  protected MessDetectorQualityToolType getQualityToolType() {
    return MessDetectorQualityToolType.INSTANCE;
  }

  @NotNull
  @Override
  protected QualityToolRateLimitSettings getRateLimitSettings(@NotNull Project project) {
    return MessDetectorOptionsConfiguration.getInstance(project).getRateLimitSettings();
  }

  @Override
  protected @Nullable List<String> getOptions(@Nullable String filePath,
                                              @NotNull MessDetectorValidationInspection inspection,
                                              @Nullable InspectionProfile profile,
                                              @NotNull Project project) {
    // Callers must pass a path; with assertions off, a null would be added to the list when temp
    // files are used.
    assert filePath != null;
    List<String> params = new ArrayList<>();
    // When temp files are used, the path itself is passed; otherwise the literal `-` takes its
    // place. For example, with temp files off and an enabled option string R, the result is `["-",
    // "xml", R]`.
    if (runOnTempFiles()) {
      params.add(filePath);
    }
    else {
      params.add("-");
    }
    params.add("xml");

    final QualityToolConfiguration configuration = getConfiguration(project, inspection);
    // No configuration for this project and inspection means there is no interpreter to ask, so
    // the run is skipped.
    if (configuration == null) {
      return null;
    }
    final String enabledOptions = inspection.getRuleSetsOption(configuration.getInterpreterId(), project);
    // An empty ruleset string means no ruleset is enabled, and the tool is not run at all rather
    // than run with an empty argument.
    if (enabledOptions.isEmpty()) {
      return null;
    }
    params.add(enabledOptions);

    return params;
  }

  @Override
  protected QualityToolMessageProcessor createMessageProcessor(@NotNull QualityToolAnnotatorInfo<MessDetectorValidationInspection> collectedInfo) {
    return new MessDetectorMessageProcessor(collectedInfo);
  }

  @Override
  protected boolean runOnTempFiles() {
    // Driven by a registry flag, so it can be switched at runtime without changing settings; the
    // same value also picks the first argument in `getOptions`.
    return Registry.is("php.cs.fixer.temp.file");
  }
}
