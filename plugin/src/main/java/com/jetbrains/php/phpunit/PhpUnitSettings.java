/*
 * Holds the local PHPUnit framework configuration: how PHPUnit is loaded (include path, custom
 * loader or PHAR), optional configuration and bootstrap files, and a ParaTest path. Each path has
 * a @Transient plain getter and setter for code and an @Attribute pair for XML serialization; both
 * pairs share one field, and the serialized pair routes values through PhpConfigurationUtil's path
 * conversion. The executable path has no field of its own; it maps onto whichever path field the
 * load method selects, so setLoadMethod must come before setExecutablePath. The id, default name
 * and presentable name are the constant Local.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;
import com.jetbrains.php.util.PhpConfigurationUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitSettings implements PhpTestFrameworkConfiguration {
  /**
   * Id and name of the local configuration; isLocal and compareTo test against it.
   */
  public static final String LOCAL = "Local";

  private PhpTestFrameworkType myFrameworkType;

  public enum LoadMethod {INCLUDE_PATH, CUSTOM_LOADER, PHPUNIT_PHAR}

  private boolean myUseConfigurationFile = false;
  /**
   * Selects which path field backs the executable path; the default INCLUDE_PATH has none.
   */
  private @NotNull LoadMethod myLoadMethod = LoadMethod.INCLUDE_PATH;
  private @Nullable String myCustomLoaderPath;
  private @Nullable String myPhpUnitPharPath;
  private @Nullable String myConfigurationFilePath;
  private boolean myUseBootstrapFile = false;
  private @Nullable String myBootstrapFilePath;
  private @Nullable String myParaTestPath;

  public PhpUnitSettings() {
    this.myFrameworkType = PhpUnitFrameworkType.getInstance();
  }

  @Override
  public @NotNull String getId() {
    return LOCAL;
  }

  @NotNull
  public String getDefaultName(@Nullable Project project) {
    return LOCAL;
  }

  @NotNull
  @Override
  public String getPresentableName(@Nullable Project project) {
    return getId();
  }

  @Override
  @Transient
  public @NotNull PhpTestFrameworkType getFrameworkType() {
    return myFrameworkType;
  }

  @Override
  public void setFrameworkType(@NotNull PhpTestFrameworkType type) {
    this.myFrameworkType = type;
  }

  @Override
  public boolean isLocal() {
    return StringUtil.equals(getId(), LOCAL);
  }

  @Override
  @Transient
  public boolean isProjectLevel() {
    return true;
  }

  @Override
  @Transient
  public @Nullable String getExecutablePath() {
    // PHPUNIT_PHAR and CUSTOM_LOADER return their own field; INCLUDE_PATH has no path field, so
    // null, and the final return covers the switch having no default.
    switch (myLoadMethod) {
      case PHPUNIT_PHAR:
        return getPhpUnitPharPath();
      case CUSTOM_LOADER:
        return getCustomLoaderPath();
      case INCLUDE_PATH:
        return null;
    }
    return null;
  }

  /** The executable path as stored, not mapped to either side. */
  @Transient
  public @Nullable String getImmediateExecutablePath() {
    return getExecutablePath();
  }

  @Override
  public void setExecutablePath(@Nullable String executable) {
    // Writes only into the field of the current load method; under INCLUDE_PATH the value is
    // discarded and nothing changes.
    if (myLoadMethod == LoadMethod.PHPUNIT_PHAR) {
      setPhpUnitPharPath(executable);
    }
    else if (myLoadMethod == LoadMethod.CUSTOM_LOADER) {
      setCustomLoaderPath(executable);
    }
  }

  @Attribute("load_method")
  public @NotNull LoadMethod getLoadMethod() {
    return myLoadMethod;
  }

  public void setLoadMethod(@NotNull LoadMethod loadMethod) {
    myLoadMethod = loadMethod;
  }

  @Transient
  public @Nullable String getCustomLoaderPath() {
    return myCustomLoaderPath;
  }

  public void setCustomLoaderPath(@Nullable String path) {
    myCustomLoaderPath = path;
  }

  /**
   * Written as the custom_loader_path attribute; the paired setter deserializes into the same
   * field, so the plain getter sees the loaded value.
   */
  @Attribute("custom_loader_path")
  public @Nullable String getSerializedCustomLoaderPath() {
    return serialize(myCustomLoaderPath);
  }

  public void setSerializedCustomLoaderPath(@Nullable String path) {
    myCustomLoaderPath = deserialize(path);
  }

  /**
   * The ParaTest executable to run the tests in parallel with; null when none is set.
   */
  @Transient
  public @Nullable String getParaTestPath() {
    return myParaTestPath;
  }

  public void setParaTestPath(@Nullable String paraTestPath) {
    myParaTestPath = paraTestPath;
  }

  @Attribute("paratest_path")
  public @Nullable String getSerializedParaTestPath() {
    return serialize(myParaTestPath);
  }

  public void setSerializedParaTestPath(@Nullable String path) {
    myParaTestPath = deserialize(path);
  }

  @Transient
  public @Nullable String getPhpUnitPharPath() {
    return myPhpUnitPharPath;
  }

  public void setPhpUnitPharPath(@Nullable String pharArchivePath) {
    myPhpUnitPharPath = pharArchivePath;
  }

  @Attribute("phpunit_phar_path")
  public @Nullable String getSerializedPhpUnitPharPath() {
    return serialize(myPhpUnitPharPath);
  }

  public void setSerializedPhpUnitPharPath(@Nullable String path) {
    myPhpUnitPharPath = deserialize(path);
  }

  @Override
  @Attribute("use_configuration_file")
  public boolean isUseConfigurationFile() {
    return myUseConfigurationFile;
  }

  @Override
  public void setUseConfigurationFile(boolean useConfigurationFile) {
    myUseConfigurationFile = useConfigurationFile;
  }

  @Override
  @Transient
  public @Nullable String getConfigurationFilePath() {
    return myConfigurationFilePath;
  }

  @Override
  public void setConfigurationFilePath(@Nullable String configurationFilePath) {
    // nullize stores an empty string as null, so an empty path and no path compare equal; the
    // serialized setter skips this step.
    this.myConfigurationFilePath = StringUtil.nullize(configurationFilePath);
  }

  @Attribute("configuration_file_path")
  public @Nullable String getSerializedConfigurationFilePath() {
    return serialize(myConfigurationFilePath);
  }

  public void setSerializedConfigurationFilePath(@Nullable String configurationFilePath) {
    myConfigurationFilePath = deserialize(configurationFilePath);
  }

  @Attribute("use_bootstrap_file")
  public boolean isUseBootstrapFile() {
    return myUseBootstrapFile;
  }

  public void setUseBootstrapFile(boolean useBootstrapFile) {
    myUseBootstrapFile = useBootstrapFile;
  }

  @Transient
  public @Nullable String getBootstrapFilePath() {
    return myBootstrapFilePath;
  }

  public void setBootstrapFilePath(@Nullable String bootstrapFilePath) {
    // Empty strings become null here too, matching setConfigurationFilePath.
    this.myBootstrapFilePath = StringUtil.nullize(bootstrapFilePath);
  }

  @Attribute("bootstrap_file_path")
  public @Nullable String getSerializedBootstrapFilePath() {
    return serialize(myBootstrapFilePath);
  }

  public void setSerializedBootstrapFilePath(@Nullable String bootstrapFilePath) {
    myBootstrapFilePath = deserialize(bootstrapFilePath);
  }

  @Override
  public @Nullable PhpUnitSettings copyWithSettingsSource(@Nullable Project project) {
    // Returns null for any project rather than a copy; copy() is the method that duplicates.
    return null;
  }

  protected String serialize(@Nullable String path) {
    return PhpConfigurationUtil.serializePath(path);
  }

  protected String deserialize(@Nullable String path) {
    return PhpConfigurationUtil.deserializePath(path);
  }

  @Override
  public @NotNull PhpUnitSettings copy() {
    final PhpUnitSettings copy = new PhpUnitSettings();
    copyTo(copy);
    return copy;
  }

  public PhpUnitSettings copyTo(final PhpUnitSettings copy) {
    // Assigns every field including the framework type and returns the target; the references are
    // shared, and the strings and enum are immutable.
    copy.myFrameworkType = myFrameworkType;
    copy.myUseConfigurationFile = myUseConfigurationFile;
    copy.myLoadMethod = myLoadMethod;
    copy.myCustomLoaderPath = myCustomLoaderPath;
    copy.myPhpUnitPharPath = myPhpUnitPharPath;
    copy.myConfigurationFilePath = myConfigurationFilePath;
    copy.myUseBootstrapFile = myUseBootstrapFile;
    copy.myBootstrapFilePath = myBootstrapFilePath;
    copy.myParaTestPath = myParaTestPath;
    return copy;
  }

  public static int compareTo(@NotNull PhpUnitSettings o1, @NotNull PhpUnitSettings o2, @Nullable Project project) {
    // Puts Local first, then orders the rest by presentable name; the false argument means a
    // case-sensitive comparison.
    if (StringUtil.equals(o1.getId(), LOCAL)) {
      return -1;
    }
    if (StringUtil.equals(o2.getId(), LOCAL)) {
      return 1;
    }

    return StringUtil.compare(o1.getPresentableName(project), o2.getPresentableName(project), false);
  }

  @Override
  public boolean equals(final Object that) {
    if (this == that) return true;
    if (that == null || getClass() != that.getClass()) return false;

    final PhpUnitSettings thatSettings = (PhpUnitSettings)that;
    if (myUseConfigurationFile != thatSettings.myUseConfigurationFile) return false;
    if (myUseBootstrapFile != thatSettings.myUseBootstrapFile) return false;
    if (myLoadMethod != thatSettings.myLoadMethod) return false;
    if (myCustomLoaderPath != null ? !myCustomLoaderPath.equals(thatSettings.myCustomLoaderPath) : thatSettings.myCustomLoaderPath != null) {
      return false;
    }
    if (myPhpUnitPharPath != null ? !myPhpUnitPharPath.equals(thatSettings.myPhpUnitPharPath) : thatSettings.myPhpUnitPharPath != null) {
      return false;
    }
    if (myConfigurationFilePath != null ? !myConfigurationFilePath.equals(thatSettings.myConfigurationFilePath) :
        thatSettings.myConfigurationFilePath != null) {
      return false;
    }
    if (myBootstrapFilePath != null ? !myBootstrapFilePath.equals(thatSettings.myBootstrapFilePath) : thatSettings.myBootstrapFilePath != null) {
      return false;
    }
    if (myParaTestPath != null ? !myParaTestPath.equals(thatSettings.myParaTestPath) : thatSettings.myParaTestPath != null) {
      return false;
    }

    return true;
  }
}
