/*
 * Holds the project-level PHP CS Fixer settings and persists them under
 * "PHPCSFixerOptionsConfiguration" in php.xml. It stores the coding standard, ruleset path,
 * risky-rules switch and rate limits. The object is its own state: getState hands itself to the
 * serializer, and loadState copies saved values onto this instance. getInstance fetches the
 * project service.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.Property;
import com.jetbrains.php.tools.quality.QualityToolRateLimitSettings;
import com.jetbrains.php.tools.quality.QualityToolsOptionsConfiguration;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "PHPCSFixerOptionsConfiguration", storages = @Storage("php.xml"))
public class PhpCSFixerOptionsConfiguration extends QualityToolsOptionsConfiguration
  implements PersistentStateComponent<PhpCSFixerOptionsConfiguration> {

  @NlsSafe
  private String codingStandard = "PSR2";
  private String rulesetPath = "";
  private boolean allowRiskyRules = false;
  private QualityToolRateLimitSettings rateLimitSettings = new QualityToolRateLimitSettings();

  public @Nls String getCodingStandard() {
    return codingStandard;
  }

  public void setCodingStandard(String codingStandard) {
    this.codingStandard = codingStandard;
  }

  public String getRulesetPath() {
    return rulesetPath;
  }

  public void setRulesetPath(String rulesetPath) {
    this.rulesetPath = rulesetPath;
  }

  public boolean isAllowRiskyRules() {
    return allowRiskyRules;
  }

  public void setAllowRiskyRules(boolean allowRiskyRules) {
    this.allowRiskyRules = allowRiskyRules;
  }

  @NotNull
  @Property(flat = true)
  public QualityToolRateLimitSettings getRateLimitSettings() {
    return rateLimitSettings;
  }

  public void setRateLimitSettings(@NotNull QualityToolRateLimitSettings rateLimitSettings) {
    this.rateLimitSettings = rateLimitSettings;
  }

  @Nullable
  @Override
  public PhpCSFixerOptionsConfiguration getState() {
    // Returning this means the live object, with its current field values, is what gets saved.
    return this;
  }

  @Override
  public void loadState(@NotNull PhpCSFixerOptionsConfiguration state) {
    // Copies properties into the existing instance rather than replacing it, so callers holding
    // the service object see the loaded values.
    XmlSerializerUtil.copyBean(state, this);
  }

  public static PhpCSFixerOptionsConfiguration getInstance(Project project) {
    return project.getService(PhpCSFixerOptionsConfiguration.class);
  }
}
