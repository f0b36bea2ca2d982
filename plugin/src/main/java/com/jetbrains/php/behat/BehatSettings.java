/*
 * Holds one Behat run setup and maps it to XML attributes: the executable path, an optional
 * configuration file path and whether that file is used. Only the three @Attribute getters and
 * their setters are persisted, and each passes its path through serialize/deserialize. The
 * @Transient getters hand the raw values to callers. The name from getDefaultName decides which
 * entry counts as the local one when settings are looked up and sorted.
 */
package com.jetbrains.php.behat;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.behat.version.BehatVersionDetector;
import com.jetbrains.php.util.PhpConfigurationUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BehatSettings {
  public static final String LOCAL = "Local";

  private boolean myUseConfigurationFile = false;
  @Nullable
  private String myBehatPath;
  @Nullable
  private String myConfigurationFilePath;

  @Transient
  @Nullable
  public String getBehatPath() {
    return myBehatPath;
  }

  @Transient
  @Nullable
  public String getBehatExecutablePath(@Nullable Project project) {
    // The default name is passed to the detector together with the stored path, so overriding
    // getDefaultName changes what the detector receives.
    return BehatVersionDetector.getPathToBehatExecutable(getDefaultName(project), myBehatPath);
  }

  public void setBehatPath(@Nullable String pharArchivePath) {
    myBehatPath = pharArchivePath;
  }

  @Attribute("behat_path")
  @Nullable
  public String getSerializedBehatPath() {
    return serialize(myBehatPath);
  }

  public void setSerializedBehatPath(@Nullable String path) {
    myBehatPath = deserialize(path);
  }

  @Attribute("use_configuration_file")
  public boolean isUseConfigurationFile() {
    return myUseConfigurationFile;
  }

  public void setUseConfigurationFile(boolean useConfigurationFile) {
    myUseConfigurationFile = useConfigurationFile;
  }

  @Transient
  @Nullable
  public String getConfigurationFilePath() {
    return myConfigurationFilePath;
  }

  public void setConfigurationFilePath(@Nullable String configurationFilePath) {
    // nullize turns an empty string into null, so a cleared field is stored as no path rather than
    // as "".
    myConfigurationFilePath = StringUtil.nullize(configurationFilePath);
  }

  @Attribute("configuration_file_path")
  @Nullable
  public String getSerializedConfigurationFilePath() {
    return serialize(myConfigurationFilePath);
  }

  public void setSerializedConfigurationFilePath(@Nullable String configurationFilePath) {
    myConfigurationFilePath = deserialize(configurationFilePath);
  }

  protected String serialize(@Nullable String path) {
    return PhpConfigurationUtil.serializePath(path);
  }

  protected String deserialize(@Nullable String path) {
    return PhpConfigurationUtil.deserializePath(path);
  }

  @NotNull
  public String getDefaultName(@Nullable Project project) {
    // The base class always reports LOCAL, and the manager finds its local entry by this name.
    return LOCAL;
  }

  @Override
  public BehatSettings clone() {
    BehatSettings settings = new BehatSettings();
    clone(settings);
    return settings;
  }

  /**
   * Copies all three fields into the given instance and returns that same instance, so a caller
   * can fill an object it has already created.
   */
  public BehatSettings clone(BehatSettings settings) {
    settings.myUseConfigurationFile = myUseConfigurationFile;
    settings.myBehatPath = myBehatPath;
    settings.myConfigurationFilePath = myConfigurationFilePath;

    return settings;
  }

  public static int compareTo(@Nullable final Project project, @NotNull BehatSettings o1, @NotNull BehatSettings o2) {
    // A LOCAL entry on the left sorts first, and because o1 is checked first, two LOCAL entries
    // give -1 rather than 0. Other names are compared case-sensitively, since ignoreCase is false:
    // "Interpreter: A" against "Interpreter: B" gives a negative result.
    if (StringUtil.equals(o1.getDefaultName(project), LOCAL)) return -1;
    if (StringUtil.equals(o2.getDefaultName(project), LOCAL)) return 1;
    return StringUtil.compare(o1.getDefaultName(project), o2.getDefaultName(project), false);
  }
}
