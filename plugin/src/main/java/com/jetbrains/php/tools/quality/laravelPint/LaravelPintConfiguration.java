package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The local Laravel Pint configuration: the tool's path, how many messages a file may get and how long a run may take.
 * Configurations bound to an interpreter extend it.
 */
public class LaravelPintConfiguration extends QualityToolConfiguration {
  private String myToolPath = "";
  private int myMaxMessagesPerFile = 50;
  private int myTimeoutMs = 5000;

  @Override
  @Attribute("tool_path")
  public String getToolPath() {
    return myToolPath;
  }

  @Override
  public void setToolPath(String toolPath) {
    myToolPath = toolPath;
  }

  @Override
  @Attribute("max_messages_per_file")
  public int getMaxMessagesPerFile() {
    return myMaxMessagesPerFile;
  }

  @Override
  public void setMaxMessagesPerFile(int maxMessagesPerFile) {
    myMaxMessagesPerFile = maxMessagesPerFile;
  }

  @Override
  @Attribute("timeout")
  public int getTimeout() {
    return myTimeoutMs;
  }

  @Override
  public void setTimeout(int timeout) {
    myTimeoutMs = timeout;
  }

  @Override
  public @NotNull String getPresentableName(@Nullable Project project) {
    return getId();
  }

  @Override
  public @NotNull String getId() {
    return "Local";
  }

  @Override
  public @Nullable String getInterpreterId() {
    return null;
  }

  @Override
  public LaravelPintConfiguration clone() {
    return clone(new LaravelPintConfiguration());
  }

  /** Copies this configuration's values into the given one and returns it, so subclasses can copy into their own type. */
  public LaravelPintConfiguration clone(@NotNull LaravelPintConfiguration settings) {
    settings.myToolPath = myToolPath;
    settings.myMaxMessagesPerFile = myMaxMessagesPerFile;
    settings.myTimeoutMs = myTimeoutMs;
    settings.setCreatedAsDefaultInterpreterConfiguration(isCreatedAsDefaultInterpreterConfiguration());
    settings.setDeletedFromTheList(isDeletedFromTheList());
    return settings;
  }

  /** Other tools' configurations sort after these; "Local" comes first, the rest by name. */
  @Override
  public int compareTo(@NotNull QualityToolConfiguration o) {
    if (!(o instanceof LaravelPintConfiguration)) {
      return 1;
    }
    else if (StringUtil.equals(getPresentableName(null), "Local")) {
      return StringUtil.equals(o.getPresentableName(null), "Local") ? 0 : -1;
    }
    else if (StringUtil.equals(o.getPresentableName(null), "Local")) {
      return 1;
    }
    return StringUtil.compare(getPresentableName(null), o.getPresentableName(null), false);
  }
}
