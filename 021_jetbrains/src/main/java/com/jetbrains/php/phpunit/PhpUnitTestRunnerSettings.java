/*
 * Holds the settings of one PHPUnit test run as a bean that IntelliJ's XML serializer writes under
 * a "TestRunner" tag, with each getter's annotation naming the attribute it maps to. The Scope
 * enum offers four run targets, and the directory, file, class and method fields hold the matching
 * details. Every string setter turns an empty string into null, so a blank field and a missing
 * attribute read back the same way. Besides the scope, the only non-string setting is the flag for
 * using another configuration file.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"WeakerAccess"})
@Tag("TestRunner")
public class PhpUnitTestRunnerSettings {
  public enum Scope {
    Directory,
    Method,
    Class,
    XML
  }

  // Starts as Directory, so a fresh object already has a scope, and the setter takes only non-null
  // values, so the getter never returns null.
  @NotNull private Scope myScope = Scope.Directory;
  @Nullable private String myDirectoryPath;
  @Nullable private String myFilePath;
  @Nullable private String myClassName;
  @Nullable private String myMethodName;
  // False by default; the configuration file path below is stored whatever this flag says, so code
  // that reads the path must check the flag itself.
  private boolean myUseAlternativeConfigurationFile = false;
  @Nullable private String myConfigurationFilePath;
  @Nullable private String myTestRunnerOptions;

  @Attribute("scope")
  @NotNull
  public Scope getScope() { return myScope; }

  public void setScope(@NotNull final Scope scope) { myScope = scope; }

  @Attribute("directory")
  @Nullable
  public String getDirectoryPath() { return myDirectoryPath; }

  public void setDirectoryPath(@Nullable final String directoryPath) {
    // nullize maps "" to null, so the getter returns either null or a non-empty string; the other
    // string setters follow the same rule.
    myDirectoryPath = StringUtil.nullize(directoryPath);
  }

  @Attribute("file")
  @Nullable
  public String getFilePath() { return myFilePath; }

  public void setFilePath(@Nullable final String filePath) {
    myFilePath = StringUtil.nullize(filePath);
  }

  @Attribute("class")
  @Nullable
  public String getClassName() { return myClassName; }

  public void setClassName(@Nullable final String className) {
    myClassName = StringUtil.nullize(className);
  }

  @Attribute("method")
  @Nullable
  public String getMethodName() { return myMethodName; }

  public void setMethodName(@Nullable final String methodName) {
    myMethodName = StringUtil.nullize(methodName);
  }

  @Attribute("use_alternative_configuration_file")
  public boolean isUseAlternativeConfigurationFile() { return myUseAlternativeConfigurationFile; }

  public void setUseAlternativeConfigurationFile(final boolean useAlternativeConfigurationFile) {
    myUseAlternativeConfigurationFile = useAlternativeConfigurationFile;
  }

  @Attribute("configuration_file")
  @Nullable
  public String getConfigurationFilePath() { return myConfigurationFilePath; }

  public void setConfigurationFilePath(@Nullable final String configurationFilePath) {
    myConfigurationFilePath = StringUtil.nullize(configurationFilePath);
  }

  @Attribute("options")
  @Nullable
  public String getTestRunnerOptions() { return myTestRunnerOptions; }

  public void setTestRunnerOptions(@Nullable final String testRunnerOptions) {
    myTestRunnerOptions = StringUtil.nullize(testRunnerOptions);
  }
}
