/*
 * Detects Laravel Pint settings in a project and writes them into the per-project
 * LaravelPintOptionsConfiguration. applyRulesetFromRoot picks up a pint.json in the project base
 * directory. applyRulesetFromComposer works from composer.json: checkComposerScriptsLeaves
 * captures the part of a Pint script line from its first "--". That text is split on spaces, and
 * each flag is applied through applyRuleFromComposer. Every change is made inside
 * modifyRulesetInspectionSetting, whose result becomes the return value.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.google.gson.JsonElement;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolsComposerConfig;
import com.jetbrains.php.util.PhpOsUtil;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LaravelPintComposerConfig extends QualityToolsComposerConfig<LaravelPintConfiguration, LaravelPintValidationInspection> {

  private static final String PACKAGE = "laravel/pint";
  private static final @NonNls String PRESET = "--preset";
  private static final @NonNls String CONFIG = "--config";
  private static final @NonNls String DIRTY = "--dirty";

  /**
   * Only these lowercase preset names are accepted from composer scripts; the comparison is
   * case-sensitive, so "--preset=PSR12" is rejected.
   */
  private static final Set<String> PRESETS = Set.of("laravel", "symfony", "psr12");

  public LaravelPintComposerConfig() {
    super(PACKAGE);
  }

  @Override
  protected @NotNull String getRelativePath(@Nullable Project project) {
    // Example: on Windows the result is "bin/pint.bat", elsewhere "bin/pint".
    return "bin/pint" + (PhpOsUtil.isWindows(project) ? ".bat" : "");
  }

  @Override
  public @NotNull ComposerLogMessageBuilder.Settings getSettings() {
    return ComposerLogMessageBuilder.Settings.LARAVEL_PINT;
  }

  @Override
  public String getQualityInspectionShortName() {
    return LaravelPintQualityToolType.INSTANCE.getInspectionId();
  }

  @Override
  public @NotNull QualityToolConfigurationManager<LaravelPintConfiguration> getConfigurationManager(@NotNull Project project) {
    return LaravelPintConfigurationManager.getInstance(project);
  }

  @Override
  protected boolean applyRulesetFromRoot(@NotNull Project project) {
    VirtualFile pintRuleset = detectCustomRulesetFile(project.getBaseDir(), "pint.json");
    LaravelPintOptionsConfiguration options = LaravelPintOptionsConfiguration.getInstance(project);
    // Without a pint.json in the base directory nothing is changed and false is returned.
    if (pintRuleset == null) {
      return false;
    }
    return modifyRulesetInspectionSetting(project,
                                          inspection -> {
                                            // The inspection argument is ignored; the path is
                                            // stored on the project-level options instead.
                                            options.setPintJsonPath(pintRuleset.getPath());
                                          });
  }

  @Override
  protected boolean applyRulesetFromComposer(@NotNull Project project, LaravelPintConfiguration result) {
    String path = ComposerDataService.getInstance(project).getConfigPath();
    VirtualFile composerVirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
    if (composerVirtualFile == null) {
      return false;
    }
    String ruleset = getRuleset(composerVirtualFile);
    if (ruleset == null) {
      return false;
    }
    // Example: "--preset=psr12 --dirty" yields two rules. The result is true only when every rule
    // returns true, so one unrecognised flag makes the whole composer ruleset report false.
    return ContainerUtil.and(
      StringUtil.split(ruleset, " "),
      rule -> applyRuleFromComposer(project, rule, composerVirtualFile)
    );
  }

  private boolean applyRuleFromComposer(Project project,
                                        String rule,
                                        VirtualFile composerVirtualFile) {
    LaravelPintOptionsConfiguration options = LaravelPintOptionsConfiguration.getInstance(project);
    // Example: "--preset=psr12" splits into ["--preset", "psr12"], and "--dirty" into ["--dirty"].
    List<String> ruleWithValue = StringUtil.split(rule, "=");
    if (ruleWithValue.isEmpty()) {
      return false;
    }
    String ruleName = ruleWithValue.get(0);
    // A prefix match is used, so --dirty is accepted with or without a value.
    if (ruleName.startsWith(DIRTY)) {
      return modifyRulesetInspectionSetting(project, inspection -> options.setReformatOnlyUncommittedFiles(true));
    }

    // Every remaining flag needs a value after "=".
    if (ruleWithValue.size() < 2) {
      return false;
    }

    String ruleValue = ruleWithValue.get(1);
    if (StringUtil.equals(PRESET, ruleName) && PRESETS.contains(ruleValue)) {
      return modifyRulesetInspectionSetting(project, inspection -> options.setRuleset(ruleValue));
    }
    else if (StringUtil.equals(CONFIG, ruleName)) {
      // The config path is resolved relative to the directory holding composer.json. A missing
      // file returns true without changing options, so it does not make the other rules fail.
      VirtualFile customRuleset = detectCustomRulesetFile(composerVirtualFile.getParent(), ruleValue);
      if (customRuleset == null) {
        return true;
      }
      return modifyRulesetInspectionSetting(project, inspection -> options.setPintJsonPath(customRuleset.getPath()));
    }
    return false;
  }

  @Override
  protected void checkComposerScriptsLeaves(JsonElement currentValue, Ref<String> ruleset) {
    // Example: the script "vendor/bin/pint --preset=psr12 --dirty" stores "--preset=psr12
    // --dirty". Scripts without "--" leave the ruleset untouched.
    if (currentValue.getAsString() != null && currentValue.getAsString().contains("pint")) {
      int ind = currentValue.getAsString().indexOf("--");
      if (ind < 0) return;
      ruleset.set(currentValue.getAsString().substring(ind));
    }
  }
}
