/*
 * Stores Behat runner settings for a PHP test run configuration and shapes how they are written to
 * XML. getBehatRunnerSettings upgrades a plain PhpTestRunnerSettings to the Behat subclass in
 * place. BehatRunnerSettings renames the scope and method attributes, and ScopeConverter writes
 * Method as "Scenario" and ConfigurationFile as "Yml".
 */
package com.jetbrains.php.behat.run;

import com.intellij.util.xmlb.Converter;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Property;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.testFramework.run.PhpTestRunConfigurationSettings;
import com.jetbrains.php.testFramework.run.PhpTestRunnerSettings;
import com.jetbrains.php.testFramework.run.PhpTestRunnerSettings.Scope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BehatRunConfigurationSettings extends PhpTestRunConfigurationSettings {

  @Override
  @NotNull
  protected BehatRunnerSettings createDefault() {
    return new BehatRunnerSettings();
  }

  /**
   * Serialization goes through this getter. If the stored object is a base PhpTestRunnerSettings,
   * its fields are copied into a BehatRunnerSettings that replaces it, so later calls return that
   * same instance and edits to it are kept.
   */
  @Property(surroundWithTag = false)
  @NotNull
  public BehatRunnerSettings getBehatRunnerSettings() {
    PhpTestRunnerSettings settings = super.getRunnerSettings();
    if (settings instanceof BehatRunnerSettings) {
      return (BehatRunnerSettings)settings;
    }
    else {
      BehatRunnerSettings behatSettings = BehatRunnerSettings.copy(settings);
      setBehatRunnerSettings(behatSettings);
      return behatSettings;
    }
  }

  public void setBehatRunnerSettings(final BehatRunnerSettings runnerSettings) {
    setRunnerSettings(runnerSettings);
  }

  /**
   * Transient, so the serializer writes the settings only once, through getBehatRunnerSettings,
   * and not again under the inherited property.
   */
  @Transient
  @Override
  @NotNull
  public PhpTestRunnerSettings getRunnerSettings() {
    return super.getRunnerSettings();
  }

  @Tag("BehatRunner")
  public static class BehatRunnerSettings extends PhpTestRunnerSettings {

    /**
     * Copies seven runner fields one by one; any field not listed here keeps its default in the
     * copy.
     */
    private static BehatRunnerSettings copy(@NotNull final PhpTestRunnerSettings settings) {
      BehatRunnerSettings copy = new BehatRunnerSettings();
      copy.setScope(settings.getScope());
      copy.setDirectoryPath(settings.getDirectoryPath());
      copy.setFilePath(settings.getFilePath());
      copy.setMethodName(settings.getMethodName());
      copy.setUseAlternativeConfigurationFile(settings.isUseAlternativeConfigurationFile());
      copy.setConfigurationFilePath(settings.getConfigurationFilePath());
      copy.setTestRunnerOptions(settings.getTestRunnerOptions());
      return copy;
    }

    @Override
    @Attribute(value = "scope", converter = ScopeConverter.class)
    @NotNull
    public Scope getScope() {
      return super.getScope();
    }

    /**
     * Written as the "scenario" attribute, holding the scenario name that Method-scope runs
     * target.
     */
    @Override
    @Attribute("scenario")
    public String getMethodName() {
      return super.getMethodName();
    }
  }

  private static class ScopeConverter extends Converter<Scope> {
    private static final String SCENARIO = "Scenario";
    private static final String YML = "Yml";

    /**
     * Exact enum names are checked first, so "File" reads back as Scope.File. The "Yml" that
     * toString writes for ConfigurationFile comes back through the fallback branch.
     */
    @Override
    @Nullable
    public Scope fromString(@NotNull final String value) {
      for (Scope scope : Scope.values()) {
        if (scope.toString().equals(value)) return scope;
      }
      // Behat-specific aliases: "Scenario" means a single scenario, anything else falls back to the config file
      if (SCENARIO.equals(value)) {
        return Scope.Method;
      } else {
        return Scope.ConfigurationFile;
      }
    }

    @Override
    @NotNull
    public String toString(@NotNull final Scope scope) {
      if (scope == Scope.Method) {
        return SCENARIO;
      }
      else if (scope == Scope.ConfigurationFile) {
        return YML;
      }
      else {
        return scope.toString();
      }
    }
  }
}
