/*
 * Holds project-level PHP_CodeSniffer options and persists them in php.xml under the state name
 * "PHPCodeSnifferOptionsConfiguration". getState returns the live instance and loadState copies
 * loaded values into it, so anyone holding the service from getInstance sees current values.
 * PhpCSComposerConfig writes the coding standard, custom ruleset and installed paths here.
 * getWarningLevel turns the stored severity name into a display level.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.Property;
import com.jetbrains.php.tools.quality.QualityToolRateLimitSettings;
import com.jetbrains.php.tools.quality.QualityToolsOptionsConfiguration;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
  name = "PHPCodeSnifferOptionsConfiguration",
  storages = @Storage("php.xml")
)
public class PhpCSOptionsConfiguration extends QualityToolsOptionsConfiguration implements
                                                                                 PersistentStateComponent<PhpCSOptionsConfiguration> {
  private boolean ignoreWarnings = false;
  /**
   * Defaults to "PSR2". A null or empty value makes PhpCSComposerConfig.canBeEnabled return false.
   */
  private @Nullable @NlsSafe String codingStandard = "PSR2";
  /**
   * Path of a ruleset file, paired with the "Custom" standard; it is set to "" when a named
   * standard is chosen.
   */
  private String customRuleset = "";
  /**
   * Stores the severity as a name string so it serializes plainly; getWarningLevel resolves it
   * back through the severity registrar.
   */
  private String highlightLevel = HighlightSeverity.WEAK_WARNING.myName;
  private boolean showSniffs = false;
  private boolean useInstalledPaths = false;
  /**
   * Holds the single vendor path written by PhpCSComposerConfig, which also turns
   * useInstalledPaths on at the same time.
   */
  private @NlsSafe String installedPaths = "";
  /**
   * A comma-separated list of file extensions without leading dots.
   */
  private String extensions = "php,js,css,inc";
  private QualityToolRateLimitSettings rateLimitSettings = new QualityToolRateLimitSettings();

  public boolean isIgnoreWarnings() {
    return ignoreWarnings;
  }

  public void setIgnoreWarnings(boolean ignoreWarnings) {
    this.ignoreWarnings = ignoreWarnings;
  }

  @Nls
  public @Nullable String getCodingStandard() {
    return codingStandard;
  }

  public void setCodingStandard(@Nullable String codingStandard) {
    this.codingStandard = codingStandard;
  }

  public String getCustomRuleset() {
    return customRuleset;
  }

  public void setCustomRuleset(String customRuleset) {
    this.customRuleset = customRuleset;
  }

  public String getHighlightLevel() {
    return highlightLevel;
  }

  public void setHighlightLevel(String highlightLevel) {
    this.highlightLevel = highlightLevel;
  }

  public boolean isShowSniffs() {
    return showSniffs;
  }

  public void setShowSniffs(boolean showSniffs) {
    this.showSniffs = showSniffs;
  }

  public boolean isUseInstalledPaths() {
    return useInstalledPaths;
  }

  public void setUseInstalledPaths(boolean useInstalledPaths) {
    this.useInstalledPaths = useInstalledPaths;
  }

  public String getInstalledPaths() {
    return installedPaths;
  }

  public void setInstalledPaths(String installedPaths) {
    this.installedPaths = installedPaths;
  }

  public String getExtensions() {
    return extensions;
  }

  public void setExtensions(String extensions) {
    this.extensions = extensions;
  }

  /**
   * A flat property writes the rate-limit fields directly into this component's element instead of
   * a nested one.
   */
  @Property(flat = true)
  public @NotNull QualityToolRateLimitSettings getRateLimitSettings() {
    return rateLimitSettings;
  }

  public void setRateLimitSettings(@NotNull QualityToolRateLimitSettings rateLimitSettings) {
    this.rateLimitSettings = rateLimitSettings;
  }

  public static PhpCSOptionsConfiguration getInstance(Project project) {
    return project.getService(PhpCSOptionsConfiguration.class);
  }

  @Override
  public @Nullable PhpCSOptionsConfiguration getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull PhpCSOptionsConfiguration state) {
    // Copying the loaded bean's properties into this instance keeps the registered service object
    // the same, instead of replacing it.
    XmlSerializerUtil.copyBean(state, this);
  }

  /**
   * Looks up the stored name in the severity registrar. An unknown name, or a severity with no
   * matching display level, falls back to WARNING.
   */
  HighlightDisplayLevel getWarningLevel() {
    HighlightSeverity warnings = InspectionProfileManager.getInstance().getSeverityRegistrar().getSeverity(highlightLevel);
    if (warnings != null) {
      HighlightDisplayLevel level = HighlightDisplayLevel.find(warnings);
      if (level != null) {
        return level;
      }
    }
    return HighlightDisplayLevel.WARNING;
  }
}
