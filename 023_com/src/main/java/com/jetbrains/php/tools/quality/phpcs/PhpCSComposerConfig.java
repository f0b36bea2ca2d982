/*
 * Configures PHP_CodeSniffer from a project's Composer setup: the constructor gives the base class
 * the Composer package name and the binary path inside it, and the overrides choose a ruleset for
 * one shared validation inspection. A ruleset can come from a phpcs.xml file in the project base
 * directory, or from the ruleset name that getRuleset reads out of the Composer config file. Every
 * successful choice goes through modifyRulesetInspectionSetting with applyRuleset, which sets the
 * standard name and the custom ruleset path together. Composer script strings that invoke phpcs
 * are also scanned for a --standard= argument.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.google.gson.JsonElement;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolsComposerConfig;

import org.jetbrains.annotations.NotNull;

public class PhpCSComposerConfig extends QualityToolsComposerConfig<PhpCSConfiguration, PhpCSValidationInspection> {
  private static final String PACKAGE = "squizlabs/php_codesniffer";
  /**
   * On Windows the launcher is a batch file, so the path becomes bin/phpcs.bat; elsewhere it stays
   * bin/phpcs.
   */
  private static final String RELATIVE_PATH = "bin/phpcs" + (SystemInfo.isWindows ? ".bat" : "");
  /**
   * One inspection instance is created per class load and returned by every getQualityInspection
   * call.
   */
  private static final PhpCSValidationInspection PHP_CS_VALIDATION_INSPECTION = new PhpCSValidationInspection();

  public PhpCSComposerConfig() {
    super(PACKAGE, RELATIVE_PATH);
  }

  @NotNull
  @Override
  protected QualityToolConfigurationManager<PhpCSConfiguration> getConfigurationManager(@NotNull Project project) {
    return PhpCSConfigurationManager.getInstance();
  }

  @Override
  protected boolean applyRulesetFromRoot(@NotNull Project project) {
    VirtualFile customRulesetFile = detectCustomRulesetFile(project.getBaseDir(), "phpcs.xml");
    if (customRulesetFile != null) {
      // A phpcs.xml found in the base directory is applied as the "Custom" standard, using that
      // file's full path.
      return modifyRulesetInspectionSetting(project, inspection -> applyRuleset(inspection, "Custom", customRulesetFile.getPath()));
    }
    return false;
  }

  @Override
  protected boolean applyRulesetFromComposer(@NotNull Project project, PhpCSConfiguration configuration) {
    ComposerDataService composerDataService = ComposerDataService.getInstance(project);
    String configPath = composerDataService.getConfigPath();
    // Refreshes the file system before the lookup, so a config file created since the last scan is
    // still found; a missing file returns null and nothing is applied.
    VirtualFile config = LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath);
    if (config == null) {
      return false;
    }

    String ruleset = getRuleset(config);
    if (ruleset == null) {
      return false;
    }

    // A ruleset name that matches an installed standard, such as "PSR2", is applied by name with
    // an empty custom path.
    if (ArrayUtil.contains(ruleset, PhpCSOptionsPanel.getInstalledStandards(project, configuration, null))) {
      return modifyRulesetInspectionSetting(project, inspection -> applyRuleset(inspection, ruleset, ""));
    }

    // Otherwise the name is treated as a file relative to the directory that holds the Composer
    // config.
    VirtualFile customRulesetFile = detectCustomRulesetFile(config.getParent(), ruleset);
    if (customRulesetFile != null) {
      return modifyRulesetInspectionSetting(project, inspection -> applyRuleset(inspection, "Custom", customRulesetFile.getPath()));
    }

    return false;
  }

  /**
   * Both fields are always written, so switching to a named standard clears any earlier custom
   * path.
   */
  private static void applyRuleset(PhpCSValidationInspection tool, String codingStandard, String customRuleset) {
    tool.CUSTOM_RULESET_PATH = customRuleset;
    tool.CODING_STANDARD = codingStandard;
  }

  @Override
  protected boolean checkRulesetFile(VirtualFile file) {
    return PhpCSCustomRulesSetupDialog.isCodingStandardFile(file.getPath());
  }

  @Override
  protected ComposerLogMessageBuilder.Settings getQualityToolsSettings() {
    return ComposerLogMessageBuilder.Settings.CODE_SNIFFER;
  }

  @Override
  protected ComposerLogMessageBuilder.Settings getQualityToolsInspectionSettings() {
    return ComposerLogMessageBuilder.Settings.CODE_SNIFFER_INSPECTION;
  }

  @Override
  protected PhpCSValidationInspection getQualityInspection() {
    return PHP_CS_VALIDATION_INSPECTION;
  }

  @Override
  protected void checkComposerScriptsLeaves(JsonElement element, Ref<String> result) {
    // The string is split on single spaces, and each --standard= argument overwrites the result,
    // so the last one wins; for "phpcs --standard=PSR2 src" the result is "PSR2".
    final String string = element.getAsString();
    if (string != null && string.contains("phpcs")) {
      for (String arg : StringUtil.split(string, " ")) {
        final String prefix = "--standard=";
        if (StringUtil.startsWith(arg, prefix)) {
          result.set(StringUtil.trimStart(arg, prefix));
        }
      }
    }
  }
}
