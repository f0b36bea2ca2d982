/*
 * Holds the serializable "TestRunner" block describing what a PHPUnit run targets: a scope, plus
 * the directory, file, class, method, configuration file and extra options that scope uses. Each
 * getter maps to one XML attribute. Every string setter turns an empty string into null, so "" and
 * null are stored the same way. clone builds a new instance through the setters.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("TestRunner")
public class PhpUnitTestRunnerSettings implements Cloneable {
    /**
     * The scope decides which fields are read. The producer pairs Directory with the directory
     * path, Class with file and class, Method with file, class and method, and XML with the
     * configuration file.
     */
    public enum Scope { Directory, Method, Class, XML, Pattern }

    /**
     * A fresh instance targets a directory until a scope is set.
     */
    @NotNull private Scope myScope = Scope.Directory;
    @Nullable private String myDirectoryPath;
    @Nullable private String myFilePath;
    @Nullable private String myClassName;
    @Nullable private String myMethodName;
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

    /**
     * StringUtil.nullize stores "" as null, so a cleared text field serializes the same as an
     * unset one.
     */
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

    public void setTestRunnerOptions(@Nullable String testRunnerOptions) {
      myTestRunnerOptions = StringUtil.nullize(testRunnerOptions);
    }

    @Override
    public PhpUnitTestRunnerSettings clone() {
      // Every copied field is an enum, boolean or String, so the clone shares no mutable state
      // with the original.
      PhpUnitTestRunnerSettings testRunnerSettings = new PhpUnitTestRunnerSettings();
      testRunnerSettings.setScope(getScope());
      testRunnerSettings.setDirectoryPath(getDirectoryPath());
      testRunnerSettings.setFilePath(getFilePath());
      testRunnerSettings.setClassName(getClassName());
      testRunnerSettings.setMethodName(getMethodName());
      testRunnerSettings.setUseAlternativeConfigurationFile(isUseAlternativeConfigurationFile());
      testRunnerSettings.setConfigurationFilePath(getConfigurationFilePath());
      testRunnerSettings.setTestRunnerOptions(getTestRunnerOptions());

      return testRunnerSettings;
    }
}
