/*
 * Holds the working directory, parameter string, environment variables and pass-parent-environment
 * flag for a PHP command line, and is persisted by IntelliJ's XML bean serializer under a
 * CommandLine tag. The working directory and the environment map each have two accessor pairs: the
 * plain pair is marked transient for callers, and the serialized pair is the one the serializer
 * reads and writes. The working directory's serialized pair routes the value through
 * PhpConfigurationUtil. equals and hashCode cover all four fields.
 */
package com.jetbrains.php.run;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.MapAnnotation;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("CommandLine")
public class PhpCommandLineSettings {

  /**
   * Null when unset; the setters turn an empty string into null, so "" and null never differ in
   * equals or hashCode.
   */
  private String myWorkingDirectory = null;
  private String myParameters = null;
  @NotNull
  private Map<String, String> myEnvs = new HashMap<String, String>();
  private boolean myPassParentEnvs = true;

  @Transient
  @Nullable
  public String getWorkingDirectory() {
    return myWorkingDirectory;
  }

  /**
   * StringUtil.nullize maps "" to null, so clearing the field in a form stores null.
   */
  public void setWorkingDirectory(@NotNull String workingDirectory) {
    myWorkingDirectory = StringUtil.nullize(workingDirectory);
  }

  @Attribute("workingDirectory")
  @Nullable
  public String getSerializedWorkingDirectory() {
    return PhpConfigurationUtil.serializePath(myWorkingDirectory);
  }

  public void setSerializedWorkingDirectory(@Nullable String workingDirectory) {
    myWorkingDirectory = PhpConfigurationUtil.deserializePath(workingDirectory);
  }

  @Attribute("parameters")
  @Nullable
  public String getParameters() {
    return myParameters;
  }

  public void setParameters(@NotNull String parameters) {
    myParameters = StringUtil.nullize(parameters);
  }

  /**
   * Written as env elements carrying name and value attributes, with no wrapping map, key or value
   * tags.
   */
  @Tag("envs")
  @MapAnnotation(surroundWithTag = false, surroundKeyWithTag = false, surroundValueWithTag = false, entryTagName = "env",
                 keyAttributeName = "name", valueAttributeName = "value")
  @NotNull
  public Map<String, String> getSerializedEnvs() {
    return myEnvs;
  }

  /**
   * Replaces the map reference, so the map built by the serializer becomes the live one.
   */
  public void setSerializedEnvs(@NotNull Map<String, String> envs) {
    myEnvs = envs;
  }

  @Transient
  @NotNull
  public Map<String, String> getEnvs() {
    return myEnvs;
  }

  /**
   * Copies entries into the existing map instead of replacing it, so a map previously returned by
   * getEnvs sees the new contents.
   */
  public void setEnvs(@NotNull Map<String, String> envs) {
    myEnvs.clear();
    myEnvs.putAll(envs);
  }

  @Attribute("pass_parent_envs")
  public boolean isPassParentEnvs() {
    return myPassParentEnvs;
  }

  public void setPassParentEnvs(boolean passParentEnvs) {
    myPassParentEnvs = passParentEnvs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PhpCommandLineSettings that = (PhpCommandLineSettings) o;

    if (myPassParentEnvs != that.myPassParentEnvs) return false;
    if (!myEnvs.equals(that.myEnvs)) return false;
    // Null-safe comparison: two null parameter strings are equal.
    if (myParameters != null ? !myParameters.equals(that.myParameters) : that.myParameters != null) return false;
    if (myWorkingDirectory != null ? !myWorkingDirectory.equals(that.myWorkingDirectory) : that.myWorkingDirectory != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // For example, with a null directory, null parameters, an empty map (hash 0) and the flag
    // true, this gives 0, 0, 0, then 31 * 0 + 1 = 1.
    int result = myWorkingDirectory != null ? myWorkingDirectory.hashCode() : 0;
    result = 31 * result + (myParameters != null ? myParameters.hashCode() : 0);
    result = 31 * result + myEnvs.hashCode();
    result = 31 * result + (myPassParentEnvs ? 1 : 0);
    return result;
  }
}
