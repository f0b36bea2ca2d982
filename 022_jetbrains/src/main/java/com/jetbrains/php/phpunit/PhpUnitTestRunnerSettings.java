/*
 * Holds what a PHPUnit run targets and how: the scope, the directory, file, class or method, an
 * optional alternative configuration file and extra options. Each value is written as an attribute
 * of a TestRunner tag. Every string setter turns an empty string into null, so an unset field
 * always has one form.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("TestRunner")
public class PhpUnitTestRunnerSettings {

  /**
   * Setting a scope does not clear the fields that belong to the other scopes; they keep their
   * values.
   */
  public enum Scope {
    Directory,
    Method,
    Class,
    XML
  }

  /**
   * New settings start at Directory scope.
   */
  @NotNull
  private Scope myScope = Scope.Directory;

  @Nullable
  private String myDirectoryPath;

  @Nullable
  private String myFilePath;

  @Nullable
  private String myClassName;

  @Nullable
  private String myMethodName;

  /**
   * Starts false, and the path in myConfigurationFilePath is stored whether or not this flag is
   * set.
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

  public void setScope(@NotNull Scope scope) {
    myScope = scope;
  }

  @Attribute("directory")
  @Nullable
  public String getDirectoryPath() {
    return myDirectoryPath;
  }

  public void setDirectoryPath(@Nullable String directoryPath) {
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

  @Attribute("class")
  @Nullable
  public String getClassName() {
    return myClassName;
  }

  public void setClassName(@Nullable String className) {
    myClassName = StringUtil.nullize(className);
  }

  @Attribute("method")
  @Nullable
  public String getMethodName() {
    return myMethodName;
  }

  public void setMethodName(@Nullable String methodName) {
    myMethodName = StringUtil.nullize(methodName);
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

  /**
   * Kept as one string; an empty value becomes null, as with the other strings.
   */
  public void setTestRunnerOptions(@Nullable String testRunnerOptions) {
    myTestRunnerOptions = StringUtil.nullize(testRunnerOptions);
  }
}
