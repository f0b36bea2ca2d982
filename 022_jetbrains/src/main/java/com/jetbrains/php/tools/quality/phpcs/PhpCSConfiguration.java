/*
 * Holds the local PHP_CodeSniffer settings: tool path, coding standards, message limit and
 * timeout, serialized as XML attributes through the getters marked with Attribute. Standards are
 * stored as one string joined by STANDARDS_SEPARATOR. getStandards splits that string and appends
 * the custom-standard marker, while setStandards drops the marker before joining, so a round trip
 * gives back the names with the marker once at the end. The fixed id "Local" and a null
 * interpreter id mark this as the local configuration, and compareTo sorts it first.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSConfiguration implements QualityToolConfiguration {
  private String myPhpCodeSnifferPath = "";
  private String myStandards = "";
  private int myMaxMessagesPerFile = PhpCSConfigurationManager.DEFAULT_MAX_MESSAGES_PER_FILE;
  /**
   * The timeout is in milliseconds and defaults to 5000.
   */
  private int myTimeoutMs = 5000;

  @Attribute("tool_path")
  public String getToolPath() {
    return myPhpCodeSnifferPath;
  }

  public void setToolPath(String toolPath) {
    myPhpCodeSnifferPath = toolPath;
  }

  @Attribute("max_messages_per_file")
  public int getMaxMessagesPerFile() {
    return myMaxMessagesPerFile;
  }

  public void setMaxMessagesPerFile(int maxMessagesPerFile) {
    myMaxMessagesPerFile = maxMessagesPerFile;
  }

  @Attribute("standards")
  public String getSerializedStandards() {
    return myStandards;
  }

  public void setSerializedStandards(String standards) {
    myStandards = standards;
  }

  /**
   * Transient keeps this array form out of serialization. For example, a stored "PEAR" + separator
   * + "PSR2" gives {"PEAR", "PSR2", CUSTOM}. An empty stored string splits into one empty element,
   * giving {"", CUSTOM}.
   */
  @Transient
  public String[] getStandards() {
    final String[] savedStandards = myStandards.split(PhpCSConfigurationManager.STANDARDS_SEPARATOR);
    return ArrayUtil.append(savedStandards, PhpCSConfigurationManager.CUSTOM_CODING_STANDARD);
  }

  public void setStandards(String[] standards) {
    // The separator goes only between kept entries, so {"PSR2", CUSTOM, "PEAR"} becomes "PSR2" +
    // separator + "PEAR", and an empty array becomes "".
    final StringBuilder buffer = new StringBuilder();
    for (String standard : standards) {
      if (!PhpCSConfigurationManager.CUSTOM_CODING_STANDARD.equals(standard)) {
        if (buffer.length() > 0) {
          buffer.append(PhpCSConfigurationManager.STANDARDS_SEPARATOR);
        }
        buffer.append(standard);
      }
    }
    myStandards = buffer.toString();
  }

  @Attribute("timeout")
  public int getTimeout() {
    return myTimeoutMs;
  }

  @Override
  public void setTimeout(int timeout) {
    myTimeoutMs = timeout;
  }

  @NotNull
  @Override
  public String getPresentableName() {
    return getId();
  }

  @NotNull
  public String getId() {
    return "Local";
  }

  @Override
  @Nullable
  public String getInterpreterId() {
    return null;
  }

  public PhpCSConfiguration clone() {
    final PhpCSConfiguration settings = new PhpCSConfiguration();
    clone(settings);
    return settings;
  }

  /**
   * Copies all four fields into the given instance and returns it, which lets the no-argument
   * clone reuse this.
   */
  public PhpCSConfiguration clone(@NotNull PhpCSConfiguration settings) {
    settings.myPhpCodeSnifferPath = myPhpCodeSnifferPath;
    settings.myStandards = myStandards;
    settings.myMaxMessagesPerFile = myMaxMessagesPerFile;
    settings.myTimeoutMs = myTimeoutMs;
    return settings;
  }

  /**
   * A configuration of another type returns 1. Any configuration whose presentable name is "Local"
   * is checked first and returns -1, even against another "Local". The rest compare by name,
   * case-sensitively.
   */
  @Override
  public int compareTo(@NotNull QualityToolConfiguration o) {
    if (!(o instanceof PhpCSConfiguration)) {
      return 1;
    }

    if (StringUtil.equals(getPresentableName(), "Local")) {
      return -1;
    }

    if (StringUtil.equals(o.getPresentableName(), "Local")) {
      return 1;
    }

    return StringUtil.compare(getPresentableName(), o.getPresentableName(), false);
  }
}
