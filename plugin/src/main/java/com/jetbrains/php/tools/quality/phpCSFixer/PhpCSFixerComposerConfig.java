/*
 * Sets up PHP CS Fixer from a Composer installation and derives its coding standard from the
 * project. The executable sits under bin, with a .bat suffix on Windows. A standard is taken
 * either from a known config file in the project root or from a --rules= or --config= argument in
 * composer.json scripts. Both routes end in applyRuleset, which writes the standard and ruleset
 * path into the project's options. canBeEnabled then requires the inspection to be present and a
 * coding standard to be set.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.google.gson.JsonElement;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolsComposerConfig;
import com.jetbrains.php.util.PhpOsUtil;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCSFixerComposerConfig extends QualityToolsComposerConfig<PhpCSFixerConfiguration, PhpCSFixerValidationInspection> {

  @NonNls private static final String PACKAGE = "friendsofphp/php-cs-fixer";
  private static final String SEPARATOR = "=";
  @NonNls private static final String RULES = "--rules";
  @NonNls private static final String CONFIG = "--config";

  public PhpCSFixerComposerConfig() {
    super(PACKAGE);
  }

  @NotNull
  @Override
  protected String getRelativePath(@Nullable Project project) {
    return "bin/php-cs-fixer" + (PhpOsUtil.isWindows(project) ? ".bat" : "");
  }

  @NotNull
  @Override
  public QualityToolConfigurationManager<PhpCSFixerConfiguration> getConfigurationManager(@NotNull Project project) {
    return PhpCSFixerConfigurationManager.getInstance(project);
  }

  @Override
  public String getQualityInspectionShortName() {
    return PhpCSFixerQualityToolType.INSTANCE.getInspectionId();
  }

  @Override
  protected boolean applyRulesetFromRoot(@NotNull Project project) {
    // Config file names are tried in the order of PHP_CS_CONFIG, and the first file found wins;
    // the standard becomes "Custom" with that file's path.
    for (String configFileName : PhpCSFixerRulesetAnalyzer.PHP_CS_CONFIG) {
      VirtualFile customRulesetFile = detectCustomRulesetFile(project.getBaseDir(), configFileName);
      if (customRulesetFile != null) {
        String path = customRulesetFile.getPath();
        return modifyRulesetInspectionSetting(project, tool -> applyRuleset(project, "Custom", path));
      }
    }
    return false;
  }

  @Override
  protected boolean applyRulesetFromComposer(@NotNull Project project, PhpCSFixerConfiguration configuration) {
    String configPath = ComposerDataService.getInstance(project).getConfigPath();
    VirtualFile config = LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath);
    if (config == null) return false;
    final String  ruleset = getRuleset(config);
    if (ruleset == null) return false;
    // --rules=@PSR12 splits into [--rules, @PSR12], while --rules=a=b gives three parts and is
    // rejected by the size check below.
    final List<String> split = StringUtil.split(ruleset, SEPARATOR);
    if (split.size() != 2) return false;

    String type = split.get(0);
    // All leading '@' characters are stripped so the name can match an installed standard, e.g.
    // @PSR12 becomes PSR12.
    String rules = StringUtil.trimLeading(split.get(1), '@');
    // A --rules value counts only if it names an installed standard; the ruleset path is then
    // cleared because a named standard needs no file.
    if (StringUtil.equals(RULES, type) && ArrayUtil.contains(rules, PhpCSFixerOptionsPanel.getInstalledStandards(project, configuration, null))) {
      return modifyRulesetInspectionSetting(project, tool -> applyRuleset(project, rules, ""));
    }
    else if (StringUtil.equals(CONFIG, type)) {
      // A --config value is looked up starting from the directory that holds composer.json, not
      // the project root.
      VirtualFile customRulesetFile = detectCustomRulesetFile(config.getParent(), rules);
      if (customRulesetFile != null) {
        return modifyRulesetInspectionSetting(project, tool -> applyRuleset(project, "Custom", customRulesetFile.getPath()));
      }
    }
    return false;
  }

  @Override
  public @NotNull ComposerLogMessageBuilder.Settings getSettings() {
    return ComposerLogMessageBuilder.Settings.CS_FIXER;
  }

  /**
   * Both settings are written together, pairing a named standard with an empty path or "Custom"
   * with a file path.
   */
  private static void applyRuleset(@NotNull Project project, String codingStandard, String customRuleset) {
    PhpCSFixerOptionsConfiguration configuration = PhpCSFixerOptionsConfiguration.getInstance(project);
    configuration.setRulesetPath(customRuleset);
    configuration.setCodingStandard(codingStandard);
  }

  @Override
  protected void checkComposerScriptsLeaves(final JsonElement element, Ref<String> result) {
    final String string = element.getAsString();
    // Only script strings that mention php-cs-fixer are examined. Each space-separated token
    // starting with --config or --rules is stored, so a later matching token replaces an earlier
    // one, e.g. "php-cs-fixer fix --rules=@PSR12" stores "--rules=@PSR12".
    if (string != null && string.contains("php-cs-fixer")) {
      for (final String part : StringUtil.split(string, " ")) {
        if (StringUtil.startsWith(part, CONFIG) || StringUtil.startsWith(part, RULES)) {
          result.set(part);
        }
      }
    }
  }

  @Override
  protected boolean checkRulesetFile(final VirtualFile file) {
    return PhpCSFixerRulesetAnalyzer.isCodingStandardFile(file.getPath());
  }

  @Override
  public boolean canBeEnabled(@NotNull Project project) {
    // Enabling needs all four: an inspection under this short name in the current profile, of the
    // expected class, passing the base checks, and a non-empty coding standard in the project's
    // options.
    InspectionToolWrapper<?, ?> tool = InspectionProfileManager.getInstance(project).getCurrentProfile()
      .getInspectionTool(getQualityInspectionShortName(), project);
    if (tool != null) {
      PhpCSFixerValidationInspection inspection =
        ObjectUtils.tryCast(tool.getTool(), PhpCSFixerValidationInspection.class);
      return super.canBeEnabled(project) && inspection != null &&
             !StringUtil.isEmpty(PhpCSFixerOptionsConfiguration.getInstance(project).getCodingStandard());
    }
    return false;
  }
}
