/*
 * Holds the local PhpCS settings: tool path, coding standards, per-file message limit and timeout,
 * saved as XML attributes through the annotated getters. Standards are kept as one string joined
 * with the separator from PhpCSConfigurationManager. getStandards splits that string and appends
 * the custom standard, and setStandards drops that entry before joining, so it is never saved. The
 * id and presentable name are fixed to Local. compareTo uses that name to order PhpCS
 * configurations and places this type after other configuration types.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.project.Project;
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
   * Milliseconds, so 5 * 1000 is five seconds.
   */
  private int myTimeoutMs = 5 * 1000;

  @Override
  @Attribute("tool_path")
  public String getToolPath() {
    return myPhpCodeSnifferPath;
  }

  @Override
  public void setToolPath(String toolPath) {
    myPhpCodeSnifferPath = toolPath;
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

  @Attribute("standards")
  public String getSerializedStandards() {
    return myStandards;
  }

  public void setSerializedStandards(String standards) {
    myStandards = standards;
  }

  @Transient
  public String[] getStandards() {
    // "PSR1;PSR2" gives {PSR1, PSR2, Custom}, but an empty stored string splits to one empty
    // element, giving {"", Custom}.
    final String[] savedStandards = myStandards.split(PhpCSConfigurationManager.STANDARDS_SEPARATOR);
    return ArrayUtil.append(savedStandards, PhpCSConfigurationManager.CUSTOM_CODING_STANDARD);
  }

  public void setStandards(String[] standards) {
    final StringBuilder buffer = new StringBuilder();
    for (String standard : standards) {
      // Custom is skipped because getStandards always appends it again, so saving it would make it
      // appear twice after a round trip.
      if (!PhpCSConfigurationManager.CUSTOM_CODING_STANDARD.equals(standard)) {
        if (buffer.length() > 0) {
          buffer.append(PhpCSConfigurationManager.STANDARDS_SEPARATOR);
        }
        buffer.append(standard);
      }
    }
    myStandards  = buffer.toString();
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
  @NotNull
  public String getPresentableName(@Nullable Project project) {
    return getId();
  }

  @Override
  @NotNull
  public String getId() {
    return "Local";
  }

  @Override
  @Nullable
  public String getInterpreterId() {
    return null;
  }

  @Override
  public PhpCSConfiguration clone() {
    final PhpCSConfiguration settings = new PhpCSConfiguration();
    // Copies all four fields into a fresh instance; the overload below lets a caller overwrite an
    // existing object instead.
    clone(settings);
    return settings;
  }

  public PhpCSConfiguration clone(@NotNull PhpCSConfiguration settings) {
    settings.myPhpCodeSnifferPath = myPhpCodeSnifferPath;
    settings.myStandards = myStandards;
    settings.myMaxMessagesPerFile = myMaxMessagesPerFile;
    settings.myTimeoutMs = myTimeoutMs;
    return settings;
  }

  @Override
  public int compareTo(@NotNull QualityToolConfiguration o) {
    if (!(o instanceof PhpCSConfiguration)) {
      // Any configuration that is not a PhpCSConfiguration sorts before this one.
      return 1;
    }
    // getPresentableName here always returns Local, so two instances of this class compare as
    // equal unless a subclass changes the name.
    if (StringUtil.equals(this.getPresentableName(null), "Local")) {
      return StringUtil.equals(o.getPresentableName(null), "Local") ? 0 : -1;
    }
    if (StringUtil.equals(o.getPresentableName(null), "Local")) {
      return 1;
    }
    // The false argument makes this fallback comparison case-sensitive.
    return StringUtil.compare(this.getPresentableName(null), o.getPresentableName(null), false);
  }
}
