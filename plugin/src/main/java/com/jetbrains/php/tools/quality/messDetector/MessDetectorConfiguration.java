/*
 * Holds local mess detector settings: the tool path, a limit of 50 messages per file by default,
 * and a 5000 ms timeout. These are saved under the XML attributes named on the getters. The
 * identity is fixed as "Local" whatever project is passed in, and no interpreter id is given.
 * compareTo puts configurations of other types after this one and a local configuration before any
 * non-local one. Two local configurations compare as equal. Any other pair is ordered by a
 * case-sensitive comparison of their names.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessDetectorConfiguration extends QualityToolConfiguration {
  public static final String LOCAL = "Local";
  private String myMessDetectorPath = "";
  /**
   * Same value as the manager's DEFAULT_MAX_MESSAGES_PER_FILE, but written here as a literal.
   */
  private int myMaxMessagesPerFile = 50;
  private int myTimeoutMs = 5000;

  @Override
  @Attribute("tool_path")
  public String getToolPath() {
    return myMessDetectorPath;
  }

  @Override
  public void setToolPath(String toolPath) {
    myMessDetectorPath = toolPath;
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
  public void setTimeout(int timeout) {
    this.myTimeoutMs = timeout;
  }

  @Override
  public String getPresentableName(@Nullable Project project) {
    // The project argument is ignored.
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
    // Delegates to clone(settings), so the list of copied fields lives in one place.
    return clone(new MessDetectorConfiguration());
  }

  public MessDetectorConfiguration clone(@NotNull MessDetectorConfiguration settings) {
    settings.myMessDetectorPath = myMessDetectorPath;
    settings.myMaxMessagesPerFile = myMaxMessagesPerFile;
    settings.myTimeoutMs = myTimeoutMs;
    return settings;
  }

  @Override
  public int compareTo(@NotNull QualityToolConfiguration o) {
    if (!(o instanceof MessDetectorConfiguration)) {
      return 1;
    }
    if (StringUtil.equals(getPresentableName(null), LOCAL)) {
      // getId returns LOCAL for every instance of this class, so comparing any two
      // MessDetectorConfiguration objects gives 0 here.
      return StringUtil.equals(o.getPresentableName(null), LOCAL) ? 0 : -1;
    }
    if (StringUtil.equals(o.getPresentableName(null), LOCAL)) {
      return 1;
    }
    // The false argument makes this comparison case-sensitive.
    return StringUtil.compare(getPresentableName(null), o.getPresentableName(null), false);
  }
}
