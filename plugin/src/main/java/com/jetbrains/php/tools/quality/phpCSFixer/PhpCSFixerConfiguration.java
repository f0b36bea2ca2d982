package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The local PHP CS Fixer configuration: the tool's path, how many messages a file may get and how long a run may take.
 * Configurations bound to an interpreter extend it.
 */
public class PhpCSFixerConfiguration extends QualityToolConfiguration {
  private String myToolPath = "";
  private int myMaxMessagesPerFile = 50;
  private int myTimeoutMs = 5000;

  private String myCodingStandard = "";
  private String myRulesetPath = "";

  /** The name of the rule set the tool applies, or "Custom" for the file at the ruleset path. */
  @Attribute("standards")
  public String getCodingStandard() {
    return myCodingStandard;
  }

  public void setCodingStandard(String codingStandard) {
    myCodingStandard = codingStandard;
  }

  @Attribute("ruleset_path")
  public String getRulesetPath() {
    return myRulesetPath;
  }

  public void setRulesetPath(String rulesetPath) {
    myRulesetPath = rulesetPath;
  }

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
  public PhpCSFixerConfiguration clone() {
    return clone(new PhpCSFixerConfiguration());
  }

  /** Copies this configuration's values into the given one and returns it, so subclasses can copy into their own type. */
  public PhpCSFixerConfiguration clone(@NotNull PhpCSFixerConfiguration settings) {
    settings.myToolPath = myToolPath;
    settings.myMaxMessagesPerFile = myMaxMessagesPerFile;
    settings.myTimeoutMs = myTimeoutMs;
    settings.myCodingStandard = myCodingStandard;
    settings.myRulesetPath = myRulesetPath;
    settings.setCreatedAsDefaultInterpreterConfiguration(isCreatedAsDefaultInterpreterConfiguration());
    settings.setDeletedFromTheList(isDeletedFromTheList());
    return settings;
  }

  /** Other tools' configurations sort after these; "Local" comes first, the rest by name. */
  @Override
  public int compareTo(@NotNull QualityToolConfiguration o) {
    if (!(o instanceof PhpCSFixerConfiguration)) {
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
