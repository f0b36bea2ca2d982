/*
 * Holds the settings of one PHPUnit test run configuration as a mutable bean: the scope to run,
 * the directory, file, class and method to target, alternative configuration and bootstrap files,
 * runner options, test patterns and ParaTest use. Getters marked with @Attribute map to attributes
 * of a TestRunner element through the IntelliJ xmlb annotations, and their setters turn empty
 * strings into null. clone builds an independent copy through the same getters and setters.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("TestRunner")
public class PhpUnitTestRunnerSettings implements Cloneable {

  /**
   * The scope attribute stores the constant's name, so renaming a constant changes how saved
   * settings read back.
   */
  public enum Scope {
    Directory, Method, Class, XML, Pattern
  }

  /**
   * A new configuration runs a directory unless told otherwise.
   */
  @NotNull private Scope myScope = Scope.Directory;

  @Nullable private String myDirectoryPath;

  @Nullable private String myFilePath;

  @Nullable private String myClassName;

  @Nullable private String myMethodName;

  /**
   * Independent of the path below: a configuration file path is kept even while this flag is
   * false.
   */
  private boolean myUseAlternativeConfigurationFile = false;

  // path to the alternative xml configuration file
  @Nullable private String myConfigurationFilePath;

  @Nullable private String myTestRunnerOptions;

  /**
   * Set apart from the bootstrap path, which keeps its value while this flag is false.
   */
  private boolean myUseAlternativeBootstrapFile = false;

  @Nullable private String myBootstrapFilePath;

  /**
   * Starts as an empty list rather than null, so callers can add patterns without a null check.
   */
  @NotNull private List<PhpUnitTestPattern> myTestPatterns = new ArrayList<>();

  /**
   * Set apart from the ParaTest path, which keeps its value while this flag is false.
   */
  private boolean myUseParaTest = false;

  @Nullable private String myParaTestPath;

  public PhpUnitTestRunnerSettings() {
  }

  public boolean isUseAlternativeBootstrapFile() {
    return myUseAlternativeBootstrapFile;
  }

  public void setUseAlternativeBootstrapFile(boolean useAlternativeBootstrapFile) {
    myUseAlternativeBootstrapFile = useAlternativeBootstrapFile;
  }

  @Nullable
  public String getBootstrapFilePath() {
    return myBootstrapFilePath;
  }

  /**
   * An empty path such as "" is stored as null.
   */
  public void setBootstrapFilePath(@Nullable String bootstrapFilePath) {
    myBootstrapFilePath = StringUtil.nullize(bootstrapFilePath);
  }

  /**
   * Returns the live list, so adding or removing patterns through it changes these settings
   * directly.
   */
  @NotNull
  public List<PhpUnitTestPattern> getTestPatterns() {
    return myTestPatterns;
  }

  /**
   * Keeps the caller's list itself, so later changes the caller makes to that list show up here.
   */
  public void setTestPatterns(@NotNull List<PhpUnitTestPattern> testPatterns) {
    myTestPatterns = testPatterns;
  }

  public boolean isUseParaTest() {
    return myUseParaTest;
  }

  public void setUseParaTest(boolean useParaTest) {
    myUseParaTest = useParaTest;
  }

  @Nullable
  public String getParaTestPath() {
    return myParaTestPath;
  }

  /**
   * Unlike the other string setters, this stores the value unchanged, so "" stays "" rather than
   * becoming null.
   */
  public void setParaTestPath(@Nullable String paraTestPath) {
    myParaTestPath = paraTestPath;
  }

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
    // nullize stores empty strings as null, so every string getter returns either null or a
    // non-empty value. The other setters do the same.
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

  public void setTestRunnerOptions(@Nullable String testRunnerOptions) {
    myTestRunnerOptions = StringUtil.nullize(testRunnerOptions);
  }

  /**
   * Builds a fresh instance instead of calling super.clone, copying each field through its setter.
   * Strings are immutable, so sharing them is harmless. The pattern list is copied, so adding or
   * removing patterns in one object leaves the other alone, but both lists hold the same
   * PhpUnitTestPattern objects.
   */
  @Override
  public PhpUnitTestRunnerSettings clone(){
    final PhpUnitTestRunnerSettings runnerSettings = new PhpUnitTestRunnerSettings();
    runnerSettings.setScope(getScope());
    runnerSettings.setDirectoryPath(getDirectoryPath());
    runnerSettings.setFilePath(getFilePath());
    runnerSettings.setClassName(getClassName());
    runnerSettings.setMethodName(getMethodName());
    runnerSettings.setUseAlternativeConfigurationFile(isUseAlternativeConfigurationFile());
    runnerSettings.setConfigurationFilePath(getConfigurationFilePath());
    runnerSettings.setTestRunnerOptions(getTestRunnerOptions());
    runnerSettings.setUseAlternativeBootstrapFile(isUseAlternativeBootstrapFile());
    runnerSettings.setBootstrapFilePath(getBootstrapFilePath());
    runnerSettings.setTestPatterns(new ArrayList<>(getTestPatterns()));
    runnerSettings.setUseParaTest(isUseParaTest());
    // Copied as is, because this setter does not turn empty strings into null.
    runnerSettings.setParaTestPath(getParaTestPath());
    return runnerSettings;
  }
}
