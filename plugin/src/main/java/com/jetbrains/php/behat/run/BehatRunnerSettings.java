/*
 * Holds the settings of one Behat run: the scope, the directory, file and scenario it targets, an
 * optional configuration file path and extra runner options. The xmlb annotations serialise it as
 * a BehatRunner element with one attribute per getter. The path and option setters turn empty
 * strings into null, so those getters return either null or a non-empty string.
 */
package com.jetbrains.php.behat.run;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("BehatRunner")
public class BehatRunnerSettings {

  public enum Scope {
    Directory, File, Scenario, Yml
  }

  /**
   * New settings start at Directory scope with every path null.
   */
  @NotNull private Scope myScope = Scope.Directory;
  @Nullable private String myDirectoryPath;
  @Nullable private String myFilePath;
  /**
   * Unlike the paths, this is stored exactly as given, so an empty name stays empty rather than
   * becoming null.
   */
  private String myScenarioName;
  private boolean myUseAlternativeConfigurationFile = false;
  @Nullable private String myConfigurationFilePath;
  @Nullable private String myTestRunnerOptions;

  @Attribute("scope")
  @NotNull
  public Scope getScope() {
    return myScope;
  }

  public void setScope(@NotNull Scope scope) {
    myScope = scope;
  }

  @Attribute("directory")
  @Nullable
  public String getDirectoryPath() {
    return myDirectoryPath;
  }

  public void setDirectoryPath(@Nullable String directoryPath) {
    // nullize maps "" to null, so clearing a field and never setting it look identical to callers
    // and to serialisation.
    myDirectoryPath = StringUtil.nullize(directoryPath);
  }

  @Attribute("file")
  @Nullable
  public String getFilePath() {
    return myFilePath;
  }

  public void setFilePath(@Nullable String filePath) {
    myFilePath = StringUtil.nullize(filePath);
  }

  @Attribute("scenario")
  public String getScenarioName() {
    return myScenarioName;
  }

  public void setScenarioName(String scenarioName) {
    myScenarioName = scenarioName;
  }

  @Attribute("use_alternative_configuration_file")
  public boolean isUseAlternativeConfigurationFile() {
    return myUseAlternativeConfigurationFile;
  }

  public void setUseAlternativeConfigurationFile(boolean useAlternativeConfigurationFile) {
    myUseAlternativeConfigurationFile = useAlternativeConfigurationFile;
  }

  @Attribute("configuration_file")
  @Nullable
  public String getConfigurationFilePath() {
    return myConfigurationFilePath;
  }

  public void setConfigurationFilePath(@Nullable String configurationFilePath) {
    myConfigurationFilePath = StringUtil.nullize(configurationFilePath);
  }

  @Attribute("options")
  @Nullable
  public String getTestRunnerOptions() {
    return myTestRunnerOptions;
  }

  public void setTestRunnerOptions(@Nullable String testRunnerOptions) {
    // Empty option text is stored as null, so callers need to handle a null value as "no extra
    // options".
    myTestRunnerOptions = StringUtil.nullize(testRunnerOptions);
  }
}
