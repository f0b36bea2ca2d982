/*
 * Holds the command-line part of a PHP run configuration: working directory, parameters,
 * environment variables, whether parent environment variables are passed, and interpreter
 * settings. The class is persisted as a "CommandLine" XML tag through the IntelliJ xmlb
 * annotations. Code reads and writes the working directory through transient accessors, while
 * serialization goes through separate path-converting accessors over the same field. equals,
 * hashCode and clone cover all five fields.
 */
package com.jetbrains.php.run;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.MapAnnotation;
import com.intellij.util.xmlb.annotations.Property;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("CommandLine")
public class PhpCommandLineSettings implements Cloneable {
  
  /**
   * Null rather than empty once set through any setter here, because setWorkingDirectory turns an
   * empty string into null.
   */
  @Nullable private String myWorkingDirectory = null;
  /**
   * Same null-for-empty rule as the working directory, applied by setParameters.
   */
  @Nullable private String myParameters = null;
  /**
   * One map instance is shared by both env getters, so callers that mutate the returned map change
   * this object's state.
   */
  @NotNull private Map<String, String> myEnvs = new HashMap<>();
  private boolean myPassParentEnvs = true;
  /**
   * Serialized inline because its getter uses surroundWithTag = false.
   */
  @NotNull private PhpInterpreterSettings myInterpreterSettings = new PhpInterpreterSettings();

  public PhpCommandLineSettings() {
  }

  @Property(surroundWithTag = false)
  @NotNull
  public PhpInterpreterSettings getInterpreterSettings() {
    return myInterpreterSettings;
  }

  /**
   * Stores the given instance itself, so later changes to it show through this object.
   */
  public void setInterpreterSettings(@NotNull PhpInterpreterSettings intepreterSettings) {
    myInterpreterSettings = intepreterSettings;
  }

  @Transient
  @Nullable
  @NlsSafe
  public String getWorkingDirectory() {
    return myWorkingDirectory;
  }

  /**
   * Marked transient so the serializer uses the serialized-path accessors below instead of this
   * raw value.
   */
  @Transient
  public void setWorkingDirectory(@Nullable @NlsSafe String workingDirectory) {
    myWorkingDirectory = StringUtil.nullize(workingDirectory);
  }

  /**
   * Writes the "workingDirectory" attribute after passing the stored path through
   * PhpConfigurationUtil.serializePath. setSerializedWorkingDirectory reverses that on load.
   */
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
  @NlsSafe
  public String getParameters() {
    return myParameters;
  }

  /**
   * An empty string is stored as null, so getParameters never returns "" after this call.
   */
  public void setParameters(@NotNull String parameters) {
    myParameters = StringUtil.nullize(parameters);
  }

  /**
   * Persisted as an "envs" tag holding one "env" element per entry, each with name and value
   * attributes.
   */
  @Tag("envs")
  @MapAnnotation(surroundWithTag = false,
    surroundKeyWithTag = false,
    surroundValueWithTag = false,
    entryTagName = "env",
    keyAttributeName = "name",
    valueAttributeName = "value")
  @NotNull
  public Map<String, String> getSerializedEnvs() {
    return myEnvs;
  }

  /**
   * Replaces the map reference (used by the deserializer), unlike setEnvs, which copies into the
   * existing map.
   */
  public void setSerializedEnvs(@NotNull Map<String, String> envs) {
    myEnvs = envs;
  }
  
  /**
   * Transient so the map is serialized only once, through getSerializedEnvs.
   */
  @Transient
  @NotNull
  public Map<String, String> getEnvs() {
    return myEnvs;
  }

  /**
   * Copies entries into the existing map instead of taking the caller's map, so the caller's map
   * stays independent of this object.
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

  /**
   * Compares every field, with null-safe checks for the two nullable strings, matching the fields
   * hashed in hashCode.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PhpCommandLineSettings that = (PhpCommandLineSettings) o;

    if (myPassParentEnvs != that.myPassParentEnvs) return false;
    if (!myEnvs.equals(that.myEnvs)) return false;
    if (myParameters != null ? !myParameters.equals(that.myParameters) : that.myParameters != null) return false;
    if (myWorkingDirectory != null ? !myWorkingDirectory.equals(that.myWorkingDirectory) : that.myWorkingDirectory != null) return false;
    if (!Objects.equals(myInterpreterSettings, that.myInterpreterSettings)) return false;

    return true;
  }

  /**
   * Standard 31-multiplier combination over the same five fields as equals. A null string
   * contributes 0, and the flag contributes 1 or 0.
   */
  @Override
  public int hashCode() {
    int result = myWorkingDirectory != null ? myWorkingDirectory.hashCode() : 0;
    result = 31 * result + (myParameters != null ? myParameters.hashCode() : 0);
    result = 31 * result + myEnvs.hashCode();
    result = 31 * result + (myPassParentEnvs ? 1 : 0);
    result = 31 * result + myInterpreterSettings.hashCode();
    return result;
  }

  /**
   * Builds a fresh instance through the setters, so a null or empty string stays null in the copy.
   */
  @Override
  public PhpCommandLineSettings clone() {
    PhpCommandLineSettings commandLineSettings = new PhpCommandLineSettings();
    if (StringUtil.isNotEmpty(myWorkingDirectory)) {
      commandLineSettings.setWorkingDirectory(myWorkingDirectory);
    }
    if (StringUtil.isNotEmpty(myParameters)) {
      commandLineSettings.setParameters(myParameters);
    }
    // The env entries go into a new map, so edits to the clone's envs do not touch this object's
    // envs.
    if (!myEnvs.isEmpty()) {
      Map<String, String> envs = new HashMap<>();
      for (Map.Entry<String, String> env : myEnvs.entrySet()) {
        envs.put(env.getKey(), env.getValue());
      }
      commandLineSettings.setEnvs(envs);
    }
    commandLineSettings.setPassParentEnvs(myPassParentEnvs);
    // The clone shares the same interpreter settings instance with this object.
    commandLineSettings.setInterpreterSettings(myInterpreterSettings);
    return commandLineSettings;
  }
}
