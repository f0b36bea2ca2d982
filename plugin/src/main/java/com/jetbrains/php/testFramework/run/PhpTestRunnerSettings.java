/*
 * Holds what a test run targets and how. A scope chooses among a type, directory, file, method or
 * configuration file, and fields hold the matching name or path, an alternative configuration file
 * flag and path, and extra runner options. Each value is written as an attribute of a
 * PhpTestRunnerSettings XML element. equals and hashCode cover all eight fields, so any changed
 * value makes two settings objects compare unequal.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("PhpTestRunnerSettings")
public class PhpTestRunnerSettings {
  /**
   * The chosen constant is what the scope attribute stores, so renaming a constant changes how
   * previously saved settings are read back.
   */
  public enum Scope {
    Type, Directory, File, Method, ConfigurationFile
  }

  /**
   * Directory is the scope every new instance starts with.
   */
  @NotNull
  private Scope myScope = Scope.Directory;
  @Nullable
  private String mySelectedType;
  @Nullable
  private String myDirectoryPath;
  @Nullable
  private String myFilePath;
  /**
   * Unlike the path fields, this has no nullability annotation, and its setter keeps an empty
   * string as given.
   */
  private String myMethodName;
  /**
   * Only a flag: the path it refers to lives in myConfigurationFilePath, which keeps its value
   * even while this flag is false.
   */
  private boolean myUseAlternativeConfigurationFile = false;
  @Nullable
  private String myConfigurationFilePath;
  @Nullable
  private String myTestRunnerOptions;

  @Attribute("scope")
  @NotNull
  public Scope getScope() {
    return myScope;
  }

  public void setScope(@NotNull final Scope scope) {
    myScope = scope;
  }

  @Attribute("selected_type")
  @Nullable
  public String getSelectedType() {
    return mySelectedType;
  }

  /**
   * Stored as given, so an empty string stays distinct from null when equals compares two
   * settings.
   */
  public void setSelectedType(@Nullable final String selectedType) {
    mySelectedType = selectedType;
  }

  @Attribute("directory")
  @Nullable
  public String getDirectoryPath() {
    return myDirectoryPath;
  }

  public void setDirectoryPath(@Nullable final String directoryPath) {
    // nullize turns an empty string into null, so clearing the field and never setting it leave
    // the same stored state and compare equal.
    myDirectoryPath = StringUtil.nullize(directoryPath);
  }

  @Attribute("file")
  @Nullable
  public String getFilePath() {
    return myFilePath;
  }

  public void setFilePath(@Nullable final String filePath) {
    myFilePath = StringUtil.nullize(filePath);
  }

  @Attribute("method")
  public String getMethodName() {
    return myMethodName;
  }

  public void setMethodName(final String methodName) {
    myMethodName = methodName;
  }

  @Attribute("use_alternative_configuration_file")
  public boolean isUseAlternativeConfigurationFile() {
    return myUseAlternativeConfigurationFile;
  }

  public void setUseAlternativeConfigurationFile(final boolean useAlternativeConfigurationFile) {
    myUseAlternativeConfigurationFile = useAlternativeConfigurationFile;
  }

  @Attribute("configuration_file")
  @Nullable
  public String getConfigurationFilePath() {
    return myConfigurationFilePath;
  }

  public void setConfigurationFilePath(@Nullable final String configurationFilePath) {
    myConfigurationFilePath = StringUtil.nullize(configurationFilePath);
  }

  @Attribute("options")
  @Nullable
  public String getTestRunnerOptions() {
    return myTestRunnerOptions;
  }

  public void setTestRunnerOptions(@Nullable final String testRunnerOptions) {
    myTestRunnerOptions = StringUtil.nullize(testRunnerOptions);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PhpTestRunnerSettings settings = (PhpTestRunnerSettings)o;
    return myUseAlternativeConfigurationFile == settings.myUseAlternativeConfigurationFile &&
           myScope == settings.myScope &&
           Objects.equals(mySelectedType, settings.mySelectedType) &&
           Objects.equals(myDirectoryPath, settings.myDirectoryPath) &&
           Objects.equals(myFilePath, settings.myFilePath) &&
           Objects.equals(myMethodName, settings.myMethodName) &&
           Objects.equals(myConfigurationFilePath, settings.myConfigurationFilePath) &&
           Objects.equals(myTestRunnerOptions, settings.myTestRunnerOptions);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the eight fields that equals compares, so equal settings always produce equal
    // hash codes.
    return Objects.hash(myScope, mySelectedType, myDirectoryPath, myFilePath, myMethodName, myUseAlternativeConfigurationFile,
                        myConfigurationFilePath, myTestRunnerOptions);
  }
}
