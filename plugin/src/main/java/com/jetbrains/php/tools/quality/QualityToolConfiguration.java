/*
 * Base type for one quality tool configuration. It keeps two persisted flags and leaves the tool
 * path, timeout, message limit and interpreter binding to subclasses. It also decides whether a
 * configuration is the local one and whether it is stored at project level. It converts tool paths
 * to and from their stored form, handling the Windows batch suffix, and supplies the PHP version
 * label shown beside the configuration.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.util.PhpConfigurationUtil;
import com.jetbrains.php.util.PhpOsUtil;

import org.jetbrains.annotations.Nullable;

public abstract class QualityToolConfiguration implements Comparable<QualityToolConfiguration> {

  private boolean myCreatedAsDefaultInterpreter = false;
  private boolean myDeletedFromTheList = false;

  /**
   * Serialized as the asDefaultInterpreter attribute; set on the copy made for the project's
   * default interpreter.
   */
  @Attribute("asDefaultInterpreter")
  public boolean isCreatedAsDefaultInterpreterConfiguration() {
    return myCreatedAsDefaultInterpreter;
  }

  public void setCreatedAsDefaultInterpreterConfiguration(boolean value) {
    myCreatedAsDefaultInterpreter = value;
  }

  @Attribute("deletedFromTheList")
  public boolean isDeletedFromTheList() {
    return myDeletedFromTheList;
  }

  public void setDeletedFromTheList(boolean deletedFromTheList) {
    myDeletedFromTheList = deletedFromTheList;
  }

  public abstract String getId();

  @NlsContexts.Label
  public String getPresentableName(@Nullable Project project) {
    return PhpBundle.message("label.system.php");
  }

  public abstract String getInterpreterId();

  public abstract int getTimeout();

  public abstract void setTimeout(int timeout);

  @NlsSafe
  public abstract String getToolPath();

  public abstract void setToolPath(String toolPath);

  public abstract int getMaxMessagesPerFile();

  public abstract void setMaxMessagesPerFile(int maxMessagesPerFile);

  /**
   * A configuration counts as local when its id equals the localized text of the local bundle
   * message, so this check depends on that message.
   */
  public boolean isLocal() {
    return StringUtil.equals(PhpBundle.message("local"), getId());
  }

  /**
   * Returns is QualityTool configuration project level.
   */
  boolean isProjectLevel() {
    // The configuration is project level when it is local, when it was made for the default
    // interpreter, or when its interpreter id resolves to no interpreter; that lookup is made with
    // a null project.
    return isLocal() || isCreatedAsDefaultInterpreterConfiguration() ||
           PhpInterpretersManagerImpl.getInstance(null).findInterpreterById(getInterpreterId()) == null;
  }

  protected String serialize(@Nullable String path) {
    String serializedPath = PhpConfigurationUtil.serializePath(path);
    // A trailing .bat is dropped before storing, so stored paths carry no batch suffix; a null
    // serialized path stays null.
    return serializedPath != null ? StringUtil.trimEnd(serializedPath, ".bat") : null;
  }

  protected String deserialize(@Nullable String path) {
    String deserializePath = PhpConfigurationUtil.deserializePath(path);
    String trimmedPath = deserializePath != null ? StringUtil.trimEnd(deserializePath, ".bat") : "";
    // Any .bat suffix is removed and then added back only on a Windows environment, so a stored
    // tools/phpcs reads back as tools/phpcs.bat there; a null path becomes an empty string before
    // the check.
    return trimmedPath + (PhpOsUtil.isOnWindowsEnvironment(trimmedPath) ? ".bat" : "");
  }

  @Override
  public abstract QualityToolConfiguration clone();

  @NlsContexts.Label
  @Nullable
  String getDescription(Project project) {
    // Local and default-interpreter configurations get no version label.
    if (isLocal() || isCreatedAsDefaultInterpreterConfiguration()) {
      return null;
    }

    PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(getInterpreterId());
    PhpInfo info = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter != null ? interpreter.getName() : null);
    return info != null ? info.getVersion() : null;
  }
}
