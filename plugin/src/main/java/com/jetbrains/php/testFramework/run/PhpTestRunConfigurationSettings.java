/*
 * Bundles a run configuration's command-line settings with its test runner settings. Each part
 * starts with defaults and can be replaced through setters used by XML serialization. The working
 * directory is not stored separately: it is read from and written to the command-line settings
 * object.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.util.xmlb.annotations.Property;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpRunConfigurationSettings;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTestRunConfigurationSettings implements PhpRunConfigurationSettings {
  @NotNull
  private PhpCommandLineSettings myCommandLineSettings = new PhpCommandLineSettings();

  /**
   * Set by calling createDefault while the object is being constructed, so a subclass override
   * runs before that subclass's own fields are assigned and must not depend on them.
   */
  @NotNull
  private PhpTestRunnerSettings myRunnerSettings = createDefault();

  @NotNull
  protected PhpTestRunnerSettings createDefault() {
    return new PhpTestRunnerSettings();
  }

  /**
   * surroundWithTag = false makes the serializer write these settings directly inside the parent
   * element instead of wrapping them in a tag of their own.
   */
  @Property(surroundWithTag = false)
  @NotNull
  public PhpCommandLineSettings getCommandLineSettings() {
    return myCommandLineSettings;
  }

  public void setCommandLineSettings(@NotNull final PhpCommandLineSettings commandLineSettings) {
    myCommandLineSettings = commandLineSettings;
  }

  @Property(surroundWithTag = false)
  @NotNull
  public PhpTestRunnerSettings getRunnerSettings() {
    return myRunnerSettings;
  }

  public void setRunnerSettings(@NotNull final PhpTestRunnerSettings runnerSettings) {
    myRunnerSettings = runnerSettings;
  }

  @Nullable
  @Override
  public String getWorkingDirectory() {
    return myCommandLineSettings.getWorkingDirectory();
  }

  @Override
  public void setWorkingDirectory(@NotNull String workingDirectory) {
    myCommandLineSettings.setWorkingDirectory(workingDirectory);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing exact classes means a subclass instance never equals a base-class instance, even
    // when both hold the same settings.
    if (o == null || getClass() != o.getClass()) return false;
    PhpTestRunConfigurationSettings settings = (PhpTestRunConfigurationSettings)o;
    return Objects.equals(myCommandLineSettings, settings.myCommandLineSettings) &&
           Objects.equals(myRunnerSettings, settings.myRunnerSettings);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myCommandLineSettings, myRunnerSettings);
  }
}
