/*
 * Configures PHP Mess Detector when it is installed through Composer: the package name and the bin
 * path within the vendor directory are handed to the shared base class. Ruleset settings are taken
 * either from a phpmd.xml in the project base directory or from the ruleset argument of a phpmd
 * call in the Composer scripts. Each found ruleset is written into the validation inspection
 * through modifyRulesetInspectionSetting. Built-in ruleset names switch inspection options on, and
 * any other name is read as a custom ruleset file.
 */
package com.jetbrains.php.tools.quality.messDetector;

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

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MessDetectorComposerConfig extends QualityToolsComposerConfig<MessDetectorConfiguration, MessDetectorValidationInspection> {

  private static final String PACKAGE = "phpmd/phpmd";
  /**
   * The .bat suffix is chosen once, at class load, from the host OS.
   */
  private static final String RELATIVE_PATH = "bin/phpmd" + (SystemInfo.isWindows ? ".bat" : "");

  /**
   * A single shared instance is returned by getQualityInspection, so every call sees the same
   * object.
   */
  private static final MessDetectorValidationInspection MESS_DETECTOR_VALIDATION_INSPECTION = new MessDetectorValidationInspection();

  public MessDetectorComposerConfig() {
    super(PACKAGE, RELATIVE_PATH);
  }

  @NotNull
  @Override
  protected QualityToolConfigurationManager<MessDetectorConfiguration> getConfigurationManager(@NotNull Project project) {
    return MessDetectorConfigurationManager.getInstance(project);
  }

  @Override
  protected boolean applyRulesetFromRoot(@NotNull Project project) {
    // Only a file with this exact name in the project base directory is picked up here.
    VirtualFile customRulesetFile = detectCustomRulesetFile(project.getBaseDir(), "phpmd.xml");
    if (customRulesetFile != null) {
      return modifyRulesetInspectionSetting(project, inspection -> inspection.customRulesets.add(
        MessDetectorRulesetAnalyzer.readRulesetFile(customRulesetFile.getPath(), customRulesetFile)));
    }
    return false;
  }

  @Override
  protected boolean applyRulesetFromComposer(@NotNull Project project, MessDetectorConfiguration ignored) {
    // The Composer config path comes from the project's Composer settings, and
    // refreshAndFindFileByPath syncs the VFS first so a newly written file is found.
    final String configPath = ComposerDataService.getInstance(project).getConfigPath();
    VirtualFile config = LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath);
    if (config == null) {
      return false;
    }

    // The value is a comma-separated list such as "cleancode,codesize,custom.xml".
    String ruleset = getRuleset(config);
    boolean rulesetChanged = false;

    if (!StringUtil.isEmpty(ruleset)) {
      for (String rule : StringUtil.split(ruleset, ",")) {
        // A name found in RULESET_OPTIONS sets that built-in option to true, and nothing is read
        // from disk for it.
        if(ArrayUtil.contains(rule, MessDetectorValidationInspection.RULESET_OPTIONS)) {
          rulesetChanged = modifyRulesetInspectionSetting(project, inspection -> inspection.setRulesetOptionValue(rule, true));
        } else {
          // Other names are resolved relative to the directory that holds the Composer config, not
          // the project base directory.
          VirtualFile customRulesetFile = detectCustomRulesetFile(config.getParent(), rule);
          if (customRulesetFile != null) {
            rulesetChanged = modifyRulesetInspectionSetting(project, inspection -> inspection.customRulesets.add(MessDetectorRulesetAnalyzer.readRulesetFile(customRulesetFile.getPath(), customRulesetFile)));
          }
        }
      }
    }

    return rulesetChanged;
  }

  @Override
  protected boolean checkRulesetFile(VirtualFile file) {
    return MessDetectorOptionsPanel.containsRulesetXml(file);
  }

  @Override
  protected void checkComposerScriptsLeaves(JsonElement item, Ref<String> result) {
    // Called for each leaf of the Composer scripts JSON, and stores the ruleset argument of the
    // first phpmd command it recognises in result.
    String script = item.getAsString();
    if (script != null && script.contains("phpmd")) {
      List<String> parts = StringUtil.split(script, " ");
      // phpmd takes source, format and ruleset in that order, so fewer than four tokens cannot
      // hold a ruleset.
      if (parts.size() >= 4) {
        // the ruleset argument shifts by one when the script is not started by the phpmd binary itself
        int index = StringUtil.endsWith(parts.get(0), "phpmd") ||
                    StringUtil.endsWith(parts.get(0), "phpmd.bat") ? 3 : 4;
        // For "vendor/bin/phpmd src text cleancode" the index is 3 and "cleancode" is stored. For
        // "php vendor/bin/phpmd src text" there are four tokens and the index is 4, so this check
        // leaves result unset.
        if (index < parts.size()) {
          result.set(parts.get(index));
        }
      }
    }
  }

  @Override
  protected ComposerLogMessageBuilder.Settings getQualityToolsSettings() {
    return ComposerLogMessageBuilder.Settings.MESS_DETECTOR;
  }

  @Override
  protected ComposerLogMessageBuilder.Settings getQualityToolsInspectionSettings() {
    return ComposerLogMessageBuilder.Settings.MESS_DETECTOR_INSPECTION;
  }

  @Override
  protected MessDetectorValidationInspection getQualityInspection() {
    return MESS_DETECTOR_VALIDATION_INSPECTION;
  }

}
