/*
 * Project-level mess detector settings, persisted under `MessDetectorOptionsConfiguration` in
 * `php.xml`. They hold five boolean ruleset switches, all off by default, a list of custom ruleset
 * descriptors and the rate-limit settings. The platform serializes the instance returned by
 * `getState`. On load, `loadState` copies the deserialized bean's properties into the live service
 * instance. Other code reaches that instance through `getInstance` and mutates the custom ruleset
 * list it exposes directly.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.Property;
import com.jetbrains.php.tools.quality.QualityToolRateLimitSettings;
import com.jetbrains.php.tools.quality.QualityToolsOptionsConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
  name = "MessDetectorOptionsConfiguration",
  storages = @Storage(value = "php.xml")
)
public class MessDetectorOptionsConfiguration extends QualityToolsOptionsConfiguration
  implements PersistentStateComponent<MessDetectorOptionsConfiguration> {
  private boolean codeSize = false;
  private boolean controversial = false;
  private boolean design = false;
  private boolean unusedCode = false;
  private boolean naming = false;

  /**
   * The list is mutable and shared; the Composer integration appends to it in place, so additions
   * become part of the persisted state.
   */
  private List<RulesetDescriptor> myCustomRulesets = new ArrayList<>();
  private QualityToolRateLimitSettings rateLimitSettings = new QualityToolRateLimitSettings();

  /**
   * Returns the live list rather than a copy, so changes made by callers change the stored
   * settings.
   */
  public List<RulesetDescriptor> getCustomRulesets() {
    return myCustomRulesets;
  }

  public void setCustomRulesets(List<RulesetDescriptor> customRulesets) {
    // Replaces the reference, so a list obtained earlier through the getter no longer reflects the
    // settings.
    myCustomRulesets = customRulesets;
  }

  public boolean isCodeSize() {
    return codeSize;
  }

  public void setCodeSize(boolean codeSize) {
    this.codeSize = codeSize;
  }

  public boolean isControversial() {
    return controversial;
  }

  public void setControversial(boolean controversial) {
    this.controversial = controversial;
  }

  public boolean isDesign() {
    return design;
  }

  public void setDesign(boolean design) {
    this.design = design;
  }

  public boolean isUnusedCode() {
    return unusedCode;
  }

  public void setUnusedCode(boolean unusedCode) {
    this.unusedCode = unusedCode;
  }

  public boolean isNaming() {
    return naming;
  }

  public void setNaming(boolean naming) {
    this.naming = naming;
  }

  /**
   * Flat serialization writes the rate-limit fields directly into this component's element instead
   * of nesting them under their own tag.
   */
  @Property(flat = true)
  @NotNull
  public QualityToolRateLimitSettings getRateLimitSettings() {
    return rateLimitSettings;
  }

  public void setRateLimitSettings(@NotNull QualityToolRateLimitSettings rateLimitSettings) {
    this.rateLimitSettings = rateLimitSettings;
  }

  public static MessDetectorOptionsConfiguration getInstance(Project project) {
    // One instance per project, provided by the platform's service container.
    return project.getService(MessDetectorOptionsConfiguration.class);
  }

  @Override
  public @Nullable MessDetectorOptionsConfiguration getState() {
    // Returning `this` means the platform serializes the live fields, so every setter and list
    // change is captured on the next save.
    return this;
  }

  @Override
  public void loadState(@NotNull MessDetectorOptionsConfiguration state) {
    // Copies into the existing instance instead of swapping it, so references already handed out
    // by `getInstance` keep seeing the loaded values.
    XmlSerializerUtil.copyBean(state, this);
  }
}
