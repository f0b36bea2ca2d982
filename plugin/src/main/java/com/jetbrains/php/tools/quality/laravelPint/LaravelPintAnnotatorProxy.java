/*
 * Builds the command-line arguments for running Laravel Pint as an on-the-fly inspection and hands
 * Pint's output to an XML message processor. getOptions starts from getCommandLineOptions, which
 * turns the project's LaravelPintOptionsConfiguration into positional paths, --dirty, --config and
 * --preset arguments. It then appends the --test, --format=xml and -vvv flags. The rate-limit
 * settings come from the same per-project options service, so one stored configuration drives both
 * the arguments and how often the tool runs.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;
import com.jetbrains.php.tools.quality.QualityToolRateLimitSettings;
import com.jetbrains.php.tools.quality.RateLimitedQualityToolAnnotator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LaravelPintAnnotatorProxy extends RateLimitedQualityToolAnnotator<LaravelPintValidationInspection> {

  public static final LaravelPintAnnotatorProxy INSTANCE = new LaravelPintAnnotatorProxy();

  @Override
  protected @NotNull LaravelPintQualityToolType getQualityToolType() {
    return LaravelPintQualityToolType.INSTANCE;
  }

  @Override
  protected @NotNull QualityToolRateLimitSettings getRateLimitSettings(@NotNull Project project) {
    return LaravelPintOptionsConfiguration.getInstance(project).getRateLimitSettings();
  }

  @Override
  protected @Nullable List<String> getOptions(@Nullable String replacementContent,
                                              @NotNull LaravelPintValidationInspection inspection,
                                              @Nullable InspectionProfile profile,
                                              @NotNull Project project) {
    // replacementContent travels as the single file-path vararg; when it is null it is filtered
    // out and no positional argument is added. The returned list is a fresh ArrayList, so
    // appending flags here is allowed.
    List<String> options = getCommandLineOptions(project, replacementContent);
    options.add("--test");
    options.add("--format=xml");
    options.add("-vvv");
    return options;
  }

  /**
   * rules must be non-null; an empty ruleset or the literal "defined in pint.json" means no
   * --preset is passed and Pint's own configuration decides.
   */
  public static boolean addPresetOption(String rules) {
    return !rules.isEmpty() && !rules.equals("defined in pint.json");
  }

  public static List<String> getCommandLineOptions(Project project, String... filePaths) {
    LaravelPintOptionsConfiguration configuration = LaravelPintOptionsConfiguration.getInstance(project);
    List<String> options = new ArrayList<>();
    // Null entries are dropped so callers can pass an optional path without checking it first.
    Arrays.stream(filePaths)
      .filter(Objects::nonNull)
      .forEach(options::add);

    if (configuration.isReformatOnlyUncommittedFiles()) {
      options.add("--dirty");
    }

    String customConfigPath = configuration.getPintJsonPath();
    // The stored pint.json path is passed through updateIfRemoteMappingExists for this tool type
    // before it is used; an empty result adds no --config argument.
    customConfigPath = updateIfRemoteMappingExists(
      customConfigPath,
      project,
      LaravelPintQualityToolType.INSTANCE
    );
    if (!StringUtil.isEmpty(customConfigPath)) {
      options.add("--config=%s".formatted(customConfigPath));
    }

    String rules = configuration.getRuleset();
    if (addPresetOption(rules)) {
      // Example: the ruleset "PSR12" becomes "--preset=psr12". Locale.ROOT keeps the lowercasing
      // independent of the user's locale, for example the Turkish dotless i.
      options.add("--preset=%s".formatted(rules.toLowerCase(Locale.ROOT)));
    }
    return options;
  }

  @Override
  protected QualityToolMessageProcessor createMessageProcessor(@NotNull QualityToolAnnotatorInfo<LaravelPintValidationInspection> collectedInfo) {
    return new LaravelPintXmlMessageProcessor(collectedInfo);
  }
}
