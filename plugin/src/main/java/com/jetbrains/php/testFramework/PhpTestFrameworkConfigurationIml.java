/*
 * Holds the locally stored settings for one test framework: the framework type, an executable
 * path, a configuration file path and a flag saying whether that file is used. IntelliJ's XML
 * serializer writes the tag and attribute names given in the annotations. Each path has two
 * accessor pairs. The @Transient pair exposes the raw value to callers. The @Attribute pair is
 * what gets persisted, and it routes every value through serialize or deserialize, so the stored
 * text and the in-memory path can differ.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.util.PhpConfigurationUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("local_configuration")
public class PhpTestFrameworkConfigurationIml implements PhpTestFrameworkConfiguration {

  /**
   * Identifier returned by getId; isLocal compares against it, so this class reports itself as
   * local unless a subclass overrides getId.
   */
  private static final String LOCAL = "Local";
  private PhpTestFrameworkType myFrameworkType;
  private boolean myUseConfigurationFile = false;
  @Nullable private String myExecutablePath;
  @Nullable private String myConfigurationFilePath;

  /**
   * Used by the XML serializer and by copy; the framework type stays null until setFrameworkType
   * is called.
   */
  @SuppressWarnings("UnusedDeclaration")
  public PhpTestFrameworkConfigurationIml() {}

  public PhpTestFrameworkConfigurationIml(@NotNull PhpTestFrameworkType frameworkType) {
    myFrameworkType = frameworkType;
  }

  @NotNull
  public String getId() {
    return LOCAL;
  }

  @NotNull
  public String getPresentableName(@Nullable Project project) {
    return getId();
  }

  public boolean isLocal() {
    return LOCAL.equals(getId());
  }

  @Transient
  public boolean isProjectLevel() {
    return true;
  }

  @Transient
  @NotNull
  public PhpTestFrameworkType getFrameworkType() {
    return myFrameworkType;
  }

  public void setFrameworkType(@NotNull PhpTestFrameworkType type) {
    myFrameworkType = type;
  }

  /**
   * Transient so only the serialized attribute below is written; both views share
   * myExecutablePath.
   */
  @Nullable
  @Override
  @Transient
  public String getExecutablePath() {
    return myExecutablePath;
  }

  @Override
  public void setExecutablePath(@Nullable String executable) {
    myExecutablePath = executable;
  }
  @Attribute("executable_path")
  @Nullable
  public String getSerializedExecutablePath() {
    return serialize(myExecutablePath);
  }

  public void setSerializedExecutablePath(@Nullable String path) {
    myExecutablePath = deserialize(path);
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
  @Nullable
  @Transient
  public String getConfigurationFilePath() {
    return myConfigurationFilePath;
  }

  /**
   * StringUtil.nullize turns an empty string into null, so "" and null are stored alike;
   * setExecutablePath does not do this.
   */
  @Override
  public void setConfigurationFilePath(@Nullable String configurationFilePath) {
    myConfigurationFilePath = StringUtil.nullize(configurationFilePath);
  }

  @Nullable
  @Attribute("configuration_file_path")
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

  /**
   * Always null for this class.
   */
  @Nullable
  public PhpTestFrameworkConfiguration copyWithSettingsSource(@Nullable Project project) {
    return null;
  }

  /**
   * Starts from the no-argument constructor, so any field copyTo does not set keeps its default
   * value.
   */
  @NotNull
  public PhpTestFrameworkConfiguration copy() {
    PhpTestFrameworkConfigurationIml res = new PhpTestFrameworkConfigurationIml();
    copyTo(res);
    return res;
  }

  /**
   * Compares only the flag and the two paths; hashCode below hashes the same three fields so the
   * two stay consistent.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PhpTestFrameworkConfigurationIml that = (PhpTestFrameworkConfigurationIml)o;

    if (myUseConfigurationFile != that.myUseConfigurationFile) return false;
    if (myExecutablePath != null ? !myExecutablePath.equals(that.myExecutablePath) : that.myExecutablePath != null) return false;
    if (myConfigurationFilePath != null ? !myConfigurationFilePath.equals(that.myConfigurationFilePath) : that.myConfigurationFilePath != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = (myUseConfigurationFile ? 1 : 0);
    result = 31 * result + (myExecutablePath != null ? myExecutablePath.hashCode() : 0);
    result = 31 * result + (myConfigurationFilePath != null ? myConfigurationFilePath.hashCode() : 0);
    return result;
  }

  /** The path relative to the project's base folder when it lies inside it, else the path as given. */
  public static @Nullable String getBaseDirRelativePath(@Nullable Project project, @Nullable String path) {
    String basePath = project == null ? null : project.getBasePath();
    if (path == null || basePath == null || !com.intellij.openapi.util.io.FileUtil.isAncestor(basePath, path, true)) return path;
    return com.intellij.openapi.util.io.FileUtil.getRelativePath(basePath, path, '/');
  }
}
