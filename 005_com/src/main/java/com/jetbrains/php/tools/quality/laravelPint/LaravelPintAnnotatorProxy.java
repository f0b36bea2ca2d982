/*
 * Builds the Laravel Pint command-line options for both inspection checks and shared use.
 * `getCommandLineOptions` turns the project's Pint settings into arguments: the target file,
 * `--dirty`, a config path and a lowercased preset. `getOptions` adds the flags for a dry run with
 * XML output, and `createMessageProcessor` parses that output with the XML processor.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.tools.quality.QualityToolAnnotator;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LaravelPintAnnotatorProxy extends QualityToolAnnotator<LaravelPintValidationInspection> {
  /**
   * Single shared annotator used for Pint inspections.
   */
  public final static LaravelPintAnnotatorProxy INSTANCE = new LaravelPintAnnotatorProxy();

  @Override
  @NotNull
  protected LaravelPintQualityToolType getQualityToolType() {
    return LaravelPintQualityToolType.INSTANCE;
  }

  @Override
  @Nullable
  protected List<String> getOptions(@Nullable String file,
                                    @NotNull LaravelPintValidationInspection inspection,
                                    @Nullable InspectionProfile profile,
                                    @NotNull Project project) {
    List<String> options = getCommandLineOptions(file, project);
    // `--test` checks without rewriting, and `--format=xml` produces the output parsed by the
    // processor created below.
    options.add("--test");
    options.add("--format=xml");
    options.add("-vvv");
    return options;
  }

  /**
   * Example: file "src/A.php", uncommitted-only enabled, empty config path and ruleset "PSR12"
   * produce ["src/A.php", "--dirty", "--preset=psr12"]. The list is mutable so callers can append
   * to it.
   */
  public static List<String> getCommandLineOptions(@Nullable String file, Project project) {
    LaravelPintOptionsConfiguration configuration = LaravelPintOptionsConfiguration.getInstance(project);
    List<String> options = new ArrayList<>();

    if (file != null) {
      options.add(file);
    }
    if (configuration.isReformatOnlyUncommittedFiles()) {
      options.add("--dirty");
    }
    // The configured path goes through any remote mapping for Pint before use; an empty or null
    // result adds no `--config` option.
    var pintJsonPath = updateIfRemoteMappingExists(configuration.getPintJsonPath(), project, LaravelPintQualityToolType.INSTANCE);
    if (!StringUtil.isEmpty(pintJsonPath)) {
      options.add("--config=%s".formatted(pintJsonPath));
    }
    String rules = configuration.getRuleset();
    // An empty ruleset adds no preset, so Pint uses its own default choice.
    if (!rules.isEmpty()) {
      options.add("--preset=%s".formatted(rules.toLowerCase(Locale.ROOT)));
    }
    return options;
  }

  @Override
  protected QualityToolMessageProcessor createMessageProcessor(@NotNull QualityToolAnnotatorInfo collectedInfo) {
    return new LaravelPintXmlMessageProcessor(collectedInfo);
  }
}
