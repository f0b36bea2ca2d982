/*
 * Per-project Laravel Pint settings, stored in php.xml under the state name given below and read
 * by the annotator when it builds arguments. The platform saves whatever `getState` returns, which
 * is this object itself, and on load `loadState` copies the stored fields into this same instance.
 * `getInstance` returns the project-level service.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.jetbrains.php.tools.quality.QualityToolsOptionsConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
  name = "LaravelPintOptionsConfiguration",
  storages = @Storage("php.xml")
)
public class LaravelPintOptionsConfiguration extends QualityToolsOptionsConfiguration implements PersistentStateComponent<LaravelPintOptionsConfiguration> {

  /**
   * Empty means no preset; the annotator lowercases a non-empty value into `--preset=`.
   */
  private String myRuleset = "";
  /**
   * Empty means no `--config` argument is passed to Pint.
   */
  private String myPintJsonPath = "";
  /**
   * When true, the annotator adds `--dirty` to the command.
   */
  private boolean myReformatOnlyUncommittedFiles = false;

  public String getRuleset() {
    return myRuleset;
  }

  public void setRuleset(String ruleset) {
    myRuleset = ruleset;
  }

  public String getPintJsonPath() {
    return myPintJsonPath;
  }

  public void setPintJsonPath(String pintJsonPath) {
    myPintJsonPath = pintJsonPath;
  }

  public boolean isReformatOnlyUncommittedFiles() {
    return myReformatOnlyUncommittedFiles;
  }

  public void setReformatOnlyUncommittedFiles(boolean reformatUncommittedFiles) {
    myReformatOnlyUncommittedFiles = reformatUncommittedFiles;
  }

  @Override
  public @Nullable LaravelPintOptionsConfiguration getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull LaravelPintOptionsConfiguration state) {
    // Copies the loaded values into the existing service instance instead of replacing it, so
    // holders of that instance see the loaded settings.
    XmlSerializerUtil.copyBean(state, this);
  }

  public static LaravelPintOptionsConfiguration getInstance(Project project) {
    return project.getService(LaravelPintOptionsConfiguration.class);
  }
}
