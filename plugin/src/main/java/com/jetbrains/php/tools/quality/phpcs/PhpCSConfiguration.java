/*
 * Local PHP_CodeSniffer settings bean holding the phpcs and phpcbf paths, the chosen coding
 * standards, the per-file message limit and the timeout. Each value is stored as an XML attribute
 * through its annotated getter. Standards are kept as one separator-joined string, which
 * getStandards and setStandards turn into and out of arrays while handling the Custom entry. clone
 * copies the fields of this class, and compareTo puts the local configuration ahead of others.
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

public class PhpCSConfiguration extends QualityToolConfiguration {
  private String myPhpCodeSnifferPath = "";
  private String myPhpCodeBeautifierPath = "";
  /**
   * Standard names joined by the separator; when written through setStandards it never contains
   * Custom, and empty means none is chosen.
   */
  private String myStandards = "";
  private int myMaxMessagesPerFile = 50;
  /**
   * Timeout in milliseconds.
   */
  private int myTimeoutMs = 5000;

  @Override
  @Attribute("tool_path")
  public String getToolPath() {
    return myPhpCodeSnifferPath;
  }

  @Override
  public void setToolPath(String phpCodeSnifferPath) {
    myPhpCodeSnifferPath = phpCodeSnifferPath;
  }

  /** The path to phpcbf, the fixer that comes with PHP_CodeSniffer; empty when not set. */
  @Attribute("beautifier_path")
  public String getPhpCodeBeautifierPath() {
    return myPhpCodeBeautifierPath;
  }

  public void setPhpCodeBeautifierPath(String phpCodeBeautifierPath) {
    myPhpCodeBeautifierPath = phpCodeBeautifierPath;
  }

  @Override
  @Attribute("max_messages_per_file")
  public int getMaxMessagesPerFile() {
    return myMaxMessagesPerFile;
  }

  @Override
  public void setMaxMessagesPerFile(final int maxMessagesPerFile) {
    myMaxMessagesPerFile = maxMessagesPerFile;
  }

  /**
   * Raw form used by the serializer; getStandards is Transient, so the list is saved only once,
   * through this attribute.
   */
  @Attribute("standards")
  public String getSerializedStandards() {
    return myStandards;
  }

  public void setSerializedStandards(String standards) {
    myStandards = standards;
  }

  @Transient
  public String[] getStandards() {
    // Example: 'PSR2;Zend' gives [PSR2, Zend, Custom]. An empty string splits to one empty entry,
    // so the result is ['', Custom].
    String[] savedStandards = myStandards.split(PhpCSConfigurationManager.STANDARDS_SEPARATOR);
    return ArrayUtil.append(savedStandards, PhpCSConfigurationManager.CUSTOM_CODING_STANDARD);
  }

  public void setStandards(final String[] standards) {
    // Example: [PSR2, Custom, Zend] is stored as 'PSR2;Zend', because the separator goes only
    // between kept entries.
    StringBuilder buffer = new StringBuilder();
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

  @Override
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
  public String getPresentableName(@Nullable Project project) {
    // Returns the id, 'Local' here, which compareTo uses to put the local configuration first.
    return getId();
  }

  @NotNull
  @Override
  public String getId() {
    return "Local";
  }

  @Nullable
  @Override
  public String getInterpreterId() {
    return null;
  }

  @Override
  public PhpCSConfiguration clone() {
    final PhpCSConfiguration settings = new PhpCSConfiguration();
    clone(settings);
    return settings;
  }

  /**
   * Copies the five fields of this class into the given instance and returns it, so an existing
   * object can be reused.
   */
  public PhpCSConfiguration clone(@NotNull PhpCSConfiguration settings) {
    settings.myPhpCodeSnifferPath = myPhpCodeSnifferPath;
    settings.myPhpCodeBeautifierPath = myPhpCodeBeautifierPath;
    settings.myStandards = myStandards;
    settings.myMaxMessagesPerFile = myMaxMessagesPerFile;
    settings.myTimeoutMs = myTimeoutMs;
    return settings;
  }

  @Override
  public int compareTo(@NotNull QualityToolConfiguration o) {
    // Any other kind of configuration sorts before this one.
    if (!(o instanceof PhpCSConfiguration)) {
      return 1;
    }
    else if (StringUtil.equals(getPresentableName(null), "Local")) {
      return StringUtil.equals(o.getPresentableName(null), "Local") ? 0 : -1;
    }
    else if (StringUtil.equals(o.getPresentableName(null), "Local")) {
      return 1;
    }
    else {
      return StringUtil.compare(getPresentableName(null), o.getPresentableName(null), false);
    }
  }
}
