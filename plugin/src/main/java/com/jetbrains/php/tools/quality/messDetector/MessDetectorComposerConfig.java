/*
 * Connects the `phpmd/phpmd` Composer package to the IDE's mess detector settings. When the
 * package is installed, the base class uses this to locate the executable under the package's
 * `bin` folder. It picks up rulesets in two ways. One is a `phpmd.xml` or `phpmd.xml.dist` file in
 * the project root. The other is a comma-separated ruleset list taken from a `phpmd` call in the
 * Composer scripts. Built-in ruleset names switch on inspection options. Other names are resolved
 * as files next to the Composer config and added to the shared custom ruleset list in
 * `MessDetectorOptionsConfiguration`.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.google.gson.JsonElement;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolsComposerConfig;
import com.jetbrains.php.util.PhpOsUtil;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MessDetectorComposerConfig extends QualityToolsComposerConfig<MessDetectorConfiguration, MessDetectorValidationInspection> {

  @NonNls private static final String PACKAGE = "phpmd/phpmd";
  @NonNls private static final String PHPMD_XML = "phpmd.xml";

  public MessDetectorComposerConfig() {
    super(PACKAGE);
  }

  @Override
  protected @NotNull String getRelativePath(@Nullable Project project) {
    // Example: on Windows this gives `bin/phpmd.bat`, elsewhere `bin/phpmd`.
    return "bin/phpmd" + (PhpOsUtil.isWindows(project) ? ".bat" : "");
  }

  @NotNull
  @Override
  public QualityToolConfigurationManager<MessDetectorConfiguration> getConfigurationManager(@NotNull Project project) {
    return MessDetectorConfigurationManager.getInstance(project);
  }

  @Override
  protected boolean applyRulesetFromRoot(@NotNull Project project) {
    boolean isChanged = false;
    // `phpmd.xml` takes precedence; the `.dist` variant is only tried when it is absent.
    VirtualFile vRuleset = detectCustomRulesetFile(project.getBaseDir(), PHPMD_XML);
    if (vRuleset == null) {
      vRuleset = detectCustomRulesetFile(project.getBaseDir(), PHPMD_XML + ".dist");
    }
    if (vRuleset != null) {
      // The file's own path is passed as the descriptor path.
      RulesetDescriptor rulesetDescriptor =
        MessDetectorRulesetAnalyzer.readRulesetFile(vRuleset.getPath(), vRuleset);
      MessDetectorOptionsConfiguration optionsConfiguration = MessDetectorOptionsConfiguration.getInstance(project);
      // The descriptor is appended to the project-wide options list, which is the same list
      // `MessDetectorOptionsConfiguration` persists.
      isChanged = modifyRulesetInspectionSetting(project, tool -> optionsConfiguration.getCustomRulesets().add(rulesetDescriptor));
    }
    return isChanged;
  }

  @Override
  protected boolean applyRulesetFromComposer(@NotNull Project project, MessDetectorConfiguration toolConfig) {
    String redefinedRuleset = ComposerDataService.getInstance(project).getConfigPath();
    // `refreshAndFindFileByPath` refreshes the file system first, so a config file created outside
    // the IDE can still be found; when none exists, nothing is applied.
    final VirtualFile vRedefinedRuleset = LocalFileSystem.getInstance().refreshAndFindFileByPath(redefinedRuleset);
    if (vRedefinedRuleset == null) return false;

    String resolvedRuleset = getRuleset(vRedefinedRuleset);
    boolean isChanged = false;
    final MessDetectorOptionsConfiguration optionsConfiguration = MessDetectorOptionsConfiguration.getInstance(project);
    if (!StringUtil.isEmpty(resolvedRuleset)) {
      // The resolved value may name several rulesets separated by commas, for example
      // `cleancode,custom.xml`, and each is handled on its own.
      for (String rulesetName : StringUtil.split(resolvedRuleset, ",")) {
        // Names listed in `RULESET_OPTIONS` are built-in rulesets and only toggle an inspection
        // option.
        if (ArrayUtil.contains(rulesetName, MessDetectorValidationInspection.RULESET_OPTIONS)) {
          isChanged = modifyRulesetInspectionSetting(project, tool -> tool.setRulesetOptionValue(rulesetName, project));
        }
        else {
          // Any other name is treated as a path relative to the directory of the Composer config
          // file.
          VirtualFile vRulesetFile = detectCustomRulesetFile(vRedefinedRuleset.getParent(), rulesetName);
          if (vRulesetFile != null) {
            isChanged = modifyRulesetInspectionSetting(project, tool -> optionsConfiguration.getCustomRulesets()
              .add(MessDetectorRulesetAnalyzer.readRulesetFile(vRulesetFile.getPath(), vRulesetFile)));
          }
        }
      }
    }
    return isChanged;
  }

  @Override
  protected boolean checkRulesetFile(VirtualFile file) {
    // A file counts as a ruleset only when it parses and declares a name, as checked by
    // `MessDetectorRulesetAnalyzer`.
    return MessDetectorRulesetAnalyzer.readRulesetFile(file) != null;
  }

  @Override
  protected void checkComposerScriptsLeaves(JsonElement element, Ref<String> resolvedRulesets) {
    String value = element.getAsString();
    // The substring after the `/` in the package name is `phpmd`, so any script string mentioning
    // it is examined.
    if (value != null && value.contains(PACKAGE.substring(PACKAGE.indexOf('/') + 1))) {
      final List<String> words = StringUtil.split(value, " ");
      // Four words is the least that can hold the tool, source, format and ruleset.
      if (words.size() >= 4) {
        // the ruleset is the third argument of phpmd; one word later when phpmd is started through another command
        int rulesetIndex = StringUtil.endsWith(words.get(0), "phpmd") ||
                           StringUtil.endsWith(words.get(0), "phpmd.bat")
                           ? 3
                           : 4;
        // Guards the prefixed form when the string has exactly four words, where index 4 would be
        // out of range.
        if (rulesetIndex < words.size()) {
          resolvedRulesets.set(words.get(rulesetIndex));
        }
      }
    }
  }

  @Override
  public String getQualityInspectionShortName() {
    return MessDetectorQualityToolType.INSTANCE.getInspectionId();
  }

  @Override
  public ComposerLogMessageBuilder.Settings getSettings() {
    return ComposerLogMessageBuilder.Settings.MESS_DETECTOR;
  }

}
