/*
 * Holds the PHPUnit setup for one environment: how PHPUnit is loaded, the custom loader or PHAR
 * path, and whether a configuration file and a bootstrap file are used. Each path field has two
 * accessor pairs. The transient pair works on the raw path. The attribute-tagged pair passes the
 * value through PhpConfigurationUtil on its way to and from XML, so the serializer only sees the
 * converted form. The default name "Local" marks the settings that other code treats as the
 * project's local set. clone copies every field, so edits to a copy leave the stored object alone.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.util.PhpConfigurationUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitSettings {

  /**
   * Name that marks the local settings: the manager finds them by comparing getDefaultName with
   * this value, and compareTo sorts them first.
   */
  public static final String LOCAL = "Local";

  public enum LoadMethod {
    INCLUDE_PATH,
    CUSTOM_LOADER,
    PHPUNIT_PHAR
  }

  /**
   * Both flags start false and the load method starts as INCLUDE_PATH, so a new instance uses
   * neither a configuration file nor a bootstrap file.
   */
  private boolean myUseConfigurationFile = false;

  @NotNull
  private LoadMethod myLoadMethod = LoadMethod.INCLUDE_PATH;

  @Nullable
  private String myCustomLoaderPath;

  @Nullable
  private String myPhpUnitPharPath;

  @Nullable
  private String myConfigurationFilePath;

  private boolean myUseBootstrapFile = false;

  @Nullable
  private String myBootstrapFilePath;

  @Attribute("load_method")
  @NotNull
  public LoadMethod getLoadMethod() {
    return myLoadMethod;
  }

  public void setLoadMethod(@NotNull LoadMethod loadMethod) {
    myLoadMethod = loadMethod;
  }

  /**
   * Transient, so the serializer skips the raw path and writes only the converted value from
   * getSerializedCustomLoaderPath.
   */
  @Transient
  @Nullable
  public String getCustomLoaderPath() {
    return myCustomLoaderPath;
  }

  /**
   * Unlike the configuration and bootstrap setters, this one keeps an empty string as given
   * instead of turning it into null.
   */
  public void setCustomLoaderPath(@Nullable String customLoaderPath) {
    this.myCustomLoaderPath = customLoaderPath;
  }

  @Attribute("custom_loader_path")
  @Nullable
  public String getSerializedCustomLoaderPath() {
    return serialize(myCustomLoaderPath);
  }

  /**
   * Goes through deserialize only, so an empty value is not turned into null here the way
   * setConfigurationFilePath would.
   */
  public void setSerializedCustomLoaderPath(@Nullable String customLoaderPath) {
    this.myCustomLoaderPath = deserialize(customLoaderPath);
  }

  @Transient
  @Nullable
  public String getPhpUnitPharPath() {
    return myPhpUnitPharPath;
  }

  public void setPhpUnitPharPath(@Nullable String phpUnitPharPath) {
    this.myPhpUnitPharPath = phpUnitPharPath;
  }

  @Attribute("phpunit_phar_path")
  @Nullable
  public String getSerializedPhpUnitPharPath() {
    return serialize(myPhpUnitPharPath);
  }

  public void setSerializedPhpUnitPharPath(@Nullable String phpUnitPharPath) {
    this.myPhpUnitPharPath = deserialize(phpUnitPharPath);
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

  /**
   * An empty string is stored as null, so "" and null both mean no configuration file.
   */
  public void setConfigurationFilePath(@Nullable String configurationFilePath) {
    myConfigurationFilePath = StringUtil.nullize(configurationFilePath);
  }

  @Attribute("configuration_file_path")
  @Nullable
  public String getSerializedConfigurationFilePath() {
    return serialize(myConfigurationFilePath);
  }

  public void setSerializedConfigurationFilePath(@Nullable String configurationFilePath) {
    this.myConfigurationFilePath = deserialize(configurationFilePath);
  }

  @Attribute("use_bootstrap_file")
  public boolean isUseBootstrapFile() {
    return myUseBootstrapFile;
  }

  public void setUseBootstrapFile(boolean useBootstrapFile) {
    myUseBootstrapFile = useBootstrapFile;
  }

  @Transient
  @Nullable
  public String getBootstrapFilePath() {
    return myBootstrapFilePath;
  }

  public void setBootstrapFilePath(@Nullable String bootstrapFilePath) {
    myBootstrapFilePath = StringUtil.nullize(bootstrapFilePath);
  }

  @Attribute("bootstrap_file_path")
  @Nullable
  public String getSerializedBootstrapFilePath() {
    return serialize(myBootstrapFilePath);
  }

  public void setSerializedBootstrapFilePath(@Nullable String bootstrapFilePath) {
    this.myBootstrapFilePath = deserialize(bootstrapFilePath);
  }

  /**
   * Protected so a subclass can change how paths are converted; every serialized getter and setter
   * goes through this pair.
   */
  protected String serialize(@Nullable String path) {
    return PhpConfigurationUtil.serializePath(path);
  }

  protected String deserialize(@Nullable String path) {
    return PhpConfigurationUtil.deserializePath(path);
  }

  /**
   * Always "Local" here, whatever the project; the parameter lets an overriding type build its
   * name from the project.
   */
  @NotNull
  public String getDefaultName(@Nullable Project project) {
    return LOCAL;
  }

  @Override
  public PhpUnitSettings clone() {
    // Builds a plain PhpUnitSettings and fills it through clone(PhpUnitSettings).
    PhpUnitSettings clone = new PhpUnitSettings();
    clone(clone);
    return clone;
  }

  /**
   * Copies all seven fields into the given object and returns it, so a subclass can pass its own
   * new instance and then copy its extra fields.
   */
  public PhpUnitSettings clone(PhpUnitSettings clone) {
    clone.myUseConfigurationFile = myUseConfigurationFile;
    clone.myLoadMethod = myLoadMethod;
    clone.myCustomLoaderPath = myCustomLoaderPath;
    clone.myPhpUnitPharPath = myPhpUnitPharPath;
    clone.myConfigurationFilePath = myConfigurationFilePath;
    clone.myUseBootstrapFile = myUseBootstrapFile;
    clone.myBootstrapFilePath = myBootstrapFilePath;

    return clone;
  }

  /**
   * Settings named "Local" come first: if o1 is local the result is -1 at once, otherwise if o2 is
   * local it is 1. Other pairs are ordered by a case-sensitive comparison of their default names,
   * so "Beta" comes before "alpha".
   */
  public static int compareTo(@NotNull PhpUnitSettings o1, @NotNull PhpUnitSettings o2, @Nullable Project project) {
    if (StringUtil.equals(o1.getDefaultName(project), LOCAL)) {
      return -1;
    }
    if (StringUtil.equals(o2.getDefaultName(project), LOCAL)) {
      return 1;
    }
    return StringUtil.compare(o1.getDefaultName(project), o2.getDefaultName(project), false);
  }
}
