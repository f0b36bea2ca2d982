/*
 * Holds the Laravel Pint options for one project as a persistent service stored in php.xml.
 * getState returns the instance itself, and loadState copies loaded values into it. The defaults
 * are the "laravel" ruleset, an empty pint.json path, checking all files rather than only
 * uncommitted ones, and default rate-limit settings. The annotator reads these values to build
 * command lines, and the composer detection writes them.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.Property;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.tools.quality.QualityToolRateLimitSettings;
import com.jetbrains.php.tools.quality.QualityToolsOptionsConfiguration;
import com.jetbrains.php.util.PhpConfigurationUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
  name = "LaravelPintOptionsConfiguration",
  storages = {@Storage("php.xml")}
)
public class LaravelPintOptionsConfiguration extends QualityToolsOptionsConfiguration implements PersistentStateComponent<LaravelPintOptionsConfiguration> {

  private String myRuleset = "laravel";
  // The path is kept internally in deserialized form. The getter returns it converted by
  // serializePath, and the setter converts its input with deserializePath, so callers exchange the
  // serialized form.
  @Transient private String myPintJsonPath = "";
  private boolean myReformatOnlyUncommittedFiles = false;
  private QualityToolRateLimitSettings rateLimitSettings = new QualityToolRateLimitSettings();

  public String getRuleset() {
    return myRuleset;
  }

  public void setRuleset(String ruleset) {
    myRuleset = ruleset;
  }

  public @Nullable String getPintJsonPath() {
    return PhpConfigurationUtil.serializePath(myPintJsonPath);
  }

  public void setPintJsonPath(@Nullable String pintJsonPath) {
    myPintJsonPath = PhpConfigurationUtil.deserializePath(pintJsonPath);
  }

  public boolean isReformatOnlyUncommittedFiles() {
    return myReformatOnlyUncommittedFiles;
  }

  public void setReformatOnlyUncommittedFiles(boolean reformatUncommittedFiles) {
    myReformatOnlyUncommittedFiles = reformatUncommittedFiles;
  }

  // flat = true writes the rate-limit settings' fields directly into this component's element
  // instead of a nested one.
  @Property(flat = true)
  public @NotNull QualityToolRateLimitSettings getRateLimitSettings() {
    return rateLimitSettings;
  }

  public void setRateLimitSettings(@NotNull QualityToolRateLimitSettings rateLimitSettings) {
    this.rateLimitSettings = rateLimitSettings;
  }

  @Override
  public @Nullable LaravelPintOptionsConfiguration getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull LaravelPintOptionsConfiguration optionsConfiguration) {
    // Loaded values are copied into this existing object rather than replacing it, so code already
    // holding the service sees the new values.
    XmlSerializerUtil.copyBean(optionsConfiguration, this);
  }

  // The instance is looked up as a project service, so the annotator and the composer detection
  // share one object per project.
  public static LaravelPintOptionsConfiguration getInstance(Project project) {
    return project.getService(LaravelPintOptionsConfiguration.class);
  }
}
