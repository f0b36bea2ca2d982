/*
 * Holds the settings for a locally run mess detector: the tool path, a cap on messages reported
 * per file, and a timeout in milliseconds. Each getter carries the XML attribute name used when
 * the settings are saved and loaded. clone() copies all three fields into a new instance. The
 * identity is fixed: getId and getPresentableName both return "Local", and getInterpreterId gives
 * no interpreter.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;

import org.jetbrains.annotations.NotNull;

public class MessDetectorConfiguration implements QualityToolConfiguration {
  public static final String LOCAL = "Local";

  private String myMessDetectorPath = ""; //NON-NLS
  /**
   * The field initializer reads the manager's static default each time an instance is built, so a
   * changed default affects only instances created afterwards.
   */
  private int myMaxMessagesPerFile = MessDetectorConfigurationManager.DEFAULT_MAX_MESSAGES_PER_FILE;
  /**
   * Milliseconds, so 5000 is five seconds.
   */
  private int myTimeoutMs = 5000;

  @Override
  @Attribute("tool_path")
  public String getToolPath() {
    return myMessDetectorPath;
  }

  @Override
  public void setToolPath(String path) {
    this.myMessDetectorPath = path;
  }

  @Override
  @Attribute("max_messages_per_file")
  public int getMaxMessagesPerFile() {
    return myMaxMessagesPerFile;
  }

  @Override
  public void setMaxMessagesPerFile(int maxMessagesPerFile) {
    this.myMaxMessagesPerFile = maxMessagesPerFile;
  }

  @Override
  @Attribute("timeout")
  public int getTimeout() {
    return myTimeoutMs;
  }

  @Override
  public void setTimeout(final int timeoutMs) {
    this.myTimeoutMs = timeoutMs;
  }

  @Override
  public String getPresentableName() {
    return getId();
  }

  @Override
  public String getId() {
    return LOCAL;
  }

  @Override
  public String getInterpreterId() {
    return null;
  }

  @Override
  public MessDetectorConfiguration clone() {
    MessDetectorConfiguration settings = new MessDetectorConfiguration();

    clone(settings);
    return settings;
  }

  /**
   * Overwrites every field of the given target with this instance's values and returns that same
   * target, which lets clone() reuse it on a fresh object.
   */
  public MessDetectorConfiguration clone(@NotNull MessDetectorConfiguration settings) {
    settings.myMessDetectorPath = this.myMessDetectorPath;
    settings.myMaxMessagesPerFile = this.myMaxMessagesPerFile;
    settings.myTimeoutMs = this.myTimeoutMs;

    return settings;
  }

  @Override
  public int compareTo(@NotNull QualityToolConfiguration o) {
    // A configuration of any other type always sorts after this one.
    if (!(o instanceof MessDetectorConfiguration)) {
      return 1;
    }

    // Local must be first
    if (StringUtil.equals(getPresentableName(), LOCAL)) {
      // getPresentableName here always returns LOCAL, so this step returns -1 for every
      // MessDetectorConfiguration argument.
      return -1;
    }

    if (StringUtil.equals(o.getPresentableName(), LOCAL)) {
      return 1;
    }

    // The false argument makes this comparison case-sensitive; it is reached only when neither
    // name is "Local".
    return StringUtil.compare(getPresentableName(), o.getPresentableName(), false);
  }
}
