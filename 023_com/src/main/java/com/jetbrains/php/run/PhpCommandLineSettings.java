/*
 * Holds the settings for a PHP command line: a working directory, a parameter string, environment
 * variables and a flag for passing on the parent environment. The xmlb annotations map it to a
 * CommandLine element. The Transient getters are skipped there, so the directory and the variables
 * are written through their serialized accessor pairs instead. Value equality and a copying clone
 * let callers compare and duplicate settings.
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
public class PhpCommandLineSettings implements Cloneable {
  /**
   * Both string fields hold null rather than an empty string when set through the plain setters,
   * since nullize turns "" into null.
   */
  private String myWorkingDirectory = null;
  private String myParameters = null;
  @NotNull
  private Map<String, String> myEnvs = new HashMap<>();
  private boolean myPassParentEnvs = true;

  @Transient
  @Nullable
  public String getWorkingDirectory() {
    return myWorkingDirectory;
  }

  public void setWorkingDirectory(@NotNull String workingDirectory) {
    myWorkingDirectory = StringUtil.nullize(workingDirectory);
  }

  @Attribute("workingDirectory")
  @Nullable
  public String getSerializedWorkingDirectory() {
    return PhpConfigurationUtil.serializePath(myWorkingDirectory);
  }

  /**
   * This is the persistence path: the stored attribute goes through PhpConfigurationUtil in both
   * directions, while the plain getter returns the field as it is.
   */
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
   * Written as a flat list of env elements with name and value attributes directly inside envs.
   * This getter returns the live map, and the matching setter swaps in the given map object
   * itself.
   */
  @Tag("envs")
  @MapAnnotation(surroundWithTag = false, surroundKeyWithTag = false, surroundValueWithTag = false, entryTagName = "env",
    keyAttributeName = "name", valueAttributeName = "value")
  @NotNull
  public Map<String, String> getSerializedEnvs() {
    return myEnvs;
  }

  public void setSerializedEnvs(@NotNull Map<String, String> envs) {
    myEnvs = envs;
  }

  @Transient
  @NotNull
  public Map<String, String> getEnvs() {
    return myEnvs;
  }

  /**
   * Unlike setSerializedEnvs, copies the entries into the existing map, so a map obtained earlier
   * from getEnvs sees the new contents.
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

    PhpCommandLineSettings that = (PhpCommandLineSettings)o;

    if (myPassParentEnvs != that.myPassParentEnvs) return false;
    if (!myEnvs.equals(that.myEnvs)) return false;
    if (myParameters != null ? !myParameters.equals(that.myParameters) : that.myParameters != null) return false;
    if (myWorkingDirectory != null ? !myWorkingDirectory.equals(that.myWorkingDirectory) : that.myWorkingDirectory != null) return false;

    return true;
  }

  /**
   * Combines the same four fields that equals compares. For default settings (null strings, empty
   * map, pass flag true) every step yields 0 until the last one, so the result is 31*0+1 = 1.
   */
  @Override
  public int hashCode() {
    int result = myWorkingDirectory != null ? myWorkingDirectory.hashCode() : 0;
    result = 31 * result + (myParameters != null ? myParameters.hashCode() : 0);
    result = 31 * result + myEnvs.hashCode();
    result = 31 * result + (myPassParentEnvs ? 1 : 0);
    return result;
  }

  /**
   * Builds a fresh instance through the setters, so empty strings stay null and the clone gets its
   * own map. Putting a variable into the clone leaves this object's map unchanged.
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
    if (!myEnvs.isEmpty()) {
      Map<String, String> envs = new HashMap<>();
      for (Map.Entry<String, String> env : myEnvs.entrySet()) {
        envs.put(env.getKey(), env.getValue());
      }
      commandLineSettings.setEnvs(envs);
    }
    commandLineSettings.setPassParentEnvs(myPassParentEnvs);
    return commandLineSettings;
  }
}
