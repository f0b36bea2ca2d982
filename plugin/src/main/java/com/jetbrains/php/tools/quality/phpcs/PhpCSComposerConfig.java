/*
 * Sets up PHP_CodeSniffer from a project's Composer data: it finds the phpcs script under the
 * vendor bin directory, chooses a coding standard or custom ruleset file, and writes that choice
 * into the project's PhpCSOptionsConfiguration. Each apply* override tries one source: a ruleset
 * file in the project base directory, a ruleset named in the Composer config, or the default
 * standard of a known third-party standard package. setupInstalledStandardPaths also records that
 * default in myDefaultStandard. So applyRulesetExtended only has a standard to apply after
 * setupInstalledStandardPaths has run for a config that lists such a package.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.google.gson.JsonElement;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.InstalledPackageData;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolsComposerConfig;
import com.jetbrains.php.util.PhpOsUtil;

import java.nio.file.Paths;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCSComposerConfig extends QualityToolsComposerConfig<PhpCSConfiguration, PhpCSValidationInspection> {
  @NonNls
  public static final String PACKAGE = "squizlabs/php_codesniffer";

  @NonNls
  private static final String PHPCS_XML = "phpcs.xml";

  /**
   * Set by setupInstalledStandardPaths to the matched package's default standard name. It stays
   * null until then, and a null or empty value makes applyRulesetExtended return false.
   */
  private String myDefaultStandard;

  public PhpCSComposerConfig() {
    super(PACKAGE);
  }

  @Override
  protected @NotNull String getRelativePath(@Nullable Project project) {
    // On Windows this gives "bin/phpcs.bat"; on other systems it gives "bin/phpcs".
    return "bin/phpcs" + (PhpOsUtil.isWindows(project) ? ".bat" : "");
  }

  @Override
  public @NotNull QualityToolConfigurationManager<PhpCSConfiguration> getConfigurationManager(@NotNull final Project project) {
    return PhpCSConfigurationManager.getInstance(project);
  }

  @Override
  protected boolean applyRulesetFromRoot(@NotNull Project project) {
    // When both files exist, phpcs.xml wins over phpcs.xml.dist. A match is applied as the
    // "Custom" standard, with the file's path as the custom ruleset.
    VirtualFile phpcsXml = detectCustomRulesetFile(project.getBaseDir(), PHPCS_XML);
    if (phpcsXml == null) {
      phpcsXml = detectCustomRulesetFile(project.getBaseDir(), "phpcs.xml.dist");
    }
    if (phpcsXml != null) {
      final String path = phpcsXml.getPath();
      // The lambda ignores its inspection argument and only writes the project-level options; the
      // result is whatever modifyRulesetInspectionSetting reports.
      return modifyRulesetInspectionSetting(project, inspectionTool -> applyRuleset(project, "Custom", path));
    }
    return false;
  }

  @Override
  protected boolean applyRulesetFromComposer(@NotNull Project project, PhpCSConfiguration configuration) {
    final String configPath = ComposerDataService.getInstance(project).getConfigPath();
    final VirtualFile configFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath);
    if (configFile == null) return false;

    // This runs before the ruleset check, so installed paths and myDefaultStandard are recorded
    // even when the config names no ruleset and the method returns false.
    final String installedPath = setupInstalledStandardPaths(configFile, project);
    final String ruleset = getRuleset(configFile);
    if (ruleset == null) return false;
    final String[] installedStandards = PhpCSOptionsPanel.getInstalledStandards(project, configuration, null, installedPath);
    // A ruleset that matches an installed standard name, such as "PSR2", is applied by name with
    // an empty custom ruleset. Any other name is tried as a file next to the Composer config.
    if (ArrayUtil.contains(ruleset, installedStandards)) {
      return modifyRulesetInspectionSetting(project, inspectionTool -> applyRuleset(project, ruleset, ""));
    }

    final VirtualFile rulesetFile = detectCustomRulesetFile(configFile.getParent(), ruleset);
    if (rulesetFile != null) {
      return modifyRulesetInspectionSetting(project, inspectionTool -> applyRuleset(project, "Custom", rulesetFile.getPath()));
    }

    return false;
  }

  @Override
  protected boolean applyRulesetExtended(@NotNull Project project, PhpCSConfiguration configuration) {
    if (!StringUtil.isEmpty(myDefaultStandard)) {
      return modifyRulesetInspectionSetting(project, inspectionTool -> applyRuleset(project, myDefaultStandard, ""));
    }
    return false;
  }

  @Override
  public @NotNull ComposerLogMessageBuilder.Settings getSettings() {
    return ComposerLogMessageBuilder.Settings.CODE_SNIFFER;
  }

  /**
   * Passing "" as customRuleset clears a stored ruleset path when a named standard is chosen.
   */
  private static void applyRuleset(Project project, String codingStandard, String customRuleset) {
    PhpCSOptionsConfiguration configuration = PhpCSOptionsConfiguration.getInstance(project);
    configuration.setCustomRuleset(customRuleset);
    configuration.setCodingStandard(codingStandard);
  }

  /**
   * Only the first installed package that matches a NonPSRStandard is used. The method returns
   * that package's resolved vendor path and applies it as the installed paths, or returns null
   * when no package matches.
   */
  private @Nullable String setupInstalledStandardPaths(@NotNull final VirtualFile configFile,
                                                       @NotNull final Project project) {
    for (InstalledPackageData pkg : ComposerConfigUtils.getInstalledPackagesFromConfig(configFile)) {
      final NonPSRStandard standard = NonPSRStandard.findById(pkg.getName());
      if (standard != null) {
        myDefaultStandard = standard.getDefaultStandard();
        final VirtualFile mainConfigFile = ComposerConfigManager.getInstance(project).getMainConfig();
        // The lookup key is the package id followed by the enum's relative path; for example,
        // "drupal/coder" becomes "drupal/coder/coder_sniffer".
        final String installedPath = findFromComposerVendor(project, standard.getId() + standard.getRelativePath(), mainConfigFile);
        modifyRulesetInspectionSetting(project, inspectionTool -> applyInstalledPaths(project, installedPath));
        return installedPath;
      }
    }
    return null;
  }

  private static void applyInstalledPaths(Project project, String installedPath) {
    PhpCSOptionsConfiguration configuration = PhpCSOptionsConfiguration.getInstance(project);
    configuration.setUseInstalledPaths(true);
    configuration.setInstalledPaths(installedPath);
  }

  @Override
  protected void updateCustomSettings(@NotNull Project project, PhpCSConfiguration config) {
    // Looks for phpcbf in the same directory as the configured phpcs script, adding ".bat" on
    // Windows. The beautifier path is left unchanged if either file is missing.
    VirtualFile toolFile = VfsUtil.findFile(Paths.get(config.getToolPath()), true);
    if (toolFile != null) {
      VirtualFile phpCodeBeautifier = toolFile.getParent().findChild("phpcbf" + (PhpOsUtil.isWindows(project) ? ".bat" : ""));
      if (phpCodeBeautifier != null) {
        config.setPhpCodeBeautifierPath(phpCodeBeautifier.getPath());
      }
    }
  }

  @Override
  protected boolean checkRulesetFile(VirtualFile file) {
    return PhpCSCustomRulesSetupDialog.isCodingStandardFile(file.getPath());
  }

  @Override
  public String getQualityInspectionShortName() {
    return PhpCSQualityToolType.INSTANCE.getInspectionId();
  }

  @Override
  protected void checkComposerScriptsLeaves(JsonElement element, Ref<String> result) {
    final String script = element.getAsString();
    if (script != null) {
      // Only scripts that contain "phpcs" are scanned. Tokens are split on single spaces, and each
      // token starting with "--standard=" overwrites the result, so the last one wins; "phpcs
      // --standard=PSR12 src" yields "PSR12".
      if (script.contains("phpcs")) {
        final List<String> vars = StringUtil.split(script, " ");
        for (String var : vars) {
          String searchFor = "--standard=";
          if (StringUtil.startsWith(var, searchFor)) {
            result.set(StringUtil.trimStart(var, searchFor));
          }
        }
      }
    }
  }

  @Override
  public boolean canBeEnabled(@NotNull Project project) {
    // The result is true only when the current profile holds the inspection, its tool is a
    // PhpCSValidationInspection, the base check passes, and a non-empty coding standard is stored.
    final InspectionToolWrapper<?,?> tool = InspectionProfileManager.getInstance(project).getCurrentProfile()
      .getInspectionTool(getQualityInspectionShortName(), project);
    if (tool != null) {
      final PhpCSValidationInspection inspection = ObjectUtils.tryCast(tool.getTool(), PhpCSValidationInspection.class);
      return super.canBeEnabled(project) && inspection != null &&
             !StringUtil.isEmpty(PhpCSOptionsConfiguration.getInstance(project).getCodingStandard());
    }
    return false;
  }

  /**
   * Maps the Composer package name of a third-party standard to the standard name to select and
   * the sub-path inside the package where the standard lives. Entries built with two arguments use
   * an empty sub-path, meaning the package root.
   */
  private enum NonPSRStandard {
    DOCTRINE("doctrine/coding-standard", "Doctrine", "/lib/Doctrine"),
    DRUPAL("drupal/coder", "Drupal", "/coder_sniffer"),
    WP("wp-coding-standards/wpcs", "WordPress"),
    PHP_COMPATIBILITY("phpcompatibility/php-compatibility", "PHPCompatibility", "/PHPCompatibility"),
    JOOMLA("joomla/coding-standards", "Joomla"),
    SYMFONY("escapestudios/symfony2-coding-standard", "Symfony"),
    YII("yiisoft/yii2-coding-standards", "Yii2"),
    WIMG_COMPATIBILITY("wimg/php-compatibility", "PHPCompatibility"),
    MAGENTO("magento-ecg/coding-standard", "Ecg"),
    MEDIAWIKI("mediawiki/mediawiki-codesniffer", "MediaWiki"),
    CAKE_PHP("cakephp/cakephp-codesniffer", "CakePHP");

    private final String myId;
    private final String myDefaultStandard;
    private final String myRelativePath;

    NonPSRStandard(@NotNull String id, @NotNull String standard, @NotNull String relativePath) {
      myId = id;
      myDefaultStandard = standard;
      myRelativePath = relativePath;
    }

    NonPSRStandard(@NotNull String id, @NotNull String standard) {
      this(id, standard, "");
    }

    private @NotNull String getId() {
      return myId;
    }

    private String getDefaultStandard() {
      return myDefaultStandard;
    }

    private String getRelativePath() {
      return myRelativePath;
    }

    /**
     * Searches values() in order and returns null for a null id or an unknown package name.
     */
    private static @Nullable NonPSRStandard findById(String id) {
      if (id == null) return null;
      return ContainerUtil.find(values(), standard -> standard.getId().equals(id));
    }
  }
}
