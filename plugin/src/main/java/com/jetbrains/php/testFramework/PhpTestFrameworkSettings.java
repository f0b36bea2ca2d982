package com.jetbrains.php.testFramework;

import com.intellij.util.containers.ContainerUtil;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.intellij.util.xmlb.annotations.XCollection;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Root "settings" element holding all framework configurations.
 */
@Tag("settings")
public class PhpTestFrameworkSettings {

  private List<PhpTestFrameworkConfiguration> myConfigurations = ContainerUtil.newSmartList();

  /**
   * Only these two concrete classes can be read back from XML; other implementations put in the
   * list will not deserialize.
   */
  @XCollection(propertyElementName = "configurations",
               elementTypes = {PhpTestFrameworkConfigurationIml.class, PhpTestFrameworkBySdkConfiguration.class})
  @NotNull
  public List<PhpTestFrameworkConfiguration> getConfigurations() {
    return myConfigurations;
  }

  /**
   * Stores the given list itself, so later changes the caller makes to that list are seen here.
   */
  public void setConfigurations(@NotNull List<PhpTestFrameworkConfiguration> configurations) {
    myConfigurations = configurations;
  }

  // One framework setup's paths, as the per-interpreter settings (PhpTestFrameworkBySdkSettings) and
  // PhpTestFrameworkSettingType keep them; they are not part of this element's stored form.
  private String myExecutablePath;
  private String myConfigurationFilePath;
  private boolean myUseConfigurationFile;

  @Transient
  public @Nullable String getExecutablePath() {
    return myExecutablePath;
  }

  public void setExecutablePath(@Nullable String executablePath) {
    myExecutablePath = executablePath;
  }

  @Transient
  public @Nullable String getConfigurationFilePath() {
    return myConfigurationFilePath;
  }

  public void setConfigurationFilePath(@Nullable String configurationFilePath) {
    myConfigurationFilePath = configurationFilePath;
  }

  @Transient
  public boolean isUseConfigurationFile() {
    return myUseConfigurationFile;
  }

  public void setUseConfigurationFile(boolean useConfigurationFile) {
    myUseConfigurationFile = useConfigurationFile;
  }

  /** The name settings are listed under when they have none of their own: local ones are "Local". */
  @NotNull
  public String getDefaultName(@Nullable Project project) {
    return "Local";
  }

  @Override
  public PhpTestFrameworkSettings clone() {
    PhpTestFrameworkSettings settings = new PhpTestFrameworkSettings();
    clone(settings);
    return settings;
  }

  /** Copies the paths, the flag and the configurations into the given settings. */
  protected void clone(@NotNull PhpTestFrameworkSettings settings) {
    settings.myExecutablePath = myExecutablePath;
    settings.myConfigurationFilePath = myConfigurationFilePath;
    settings.myUseConfigurationFile = myUseConfigurationFile;
    settings.myConfigurations = ContainerUtil.newSmartList();
    settings.myConfigurations.addAll(ContainerUtil.map(myConfigurations, PhpTestFrameworkConfiguration::copy));
  }

  /** How a path is stored; subclasses may make it relative to something. Here it is kept as is. */
  protected String serialize(@Nullable String path) {
    return path;
  }

  protected String deserialize(@Nullable String path) {
    return path;
  }
}
