/*
 * Settings common to each external quality tool: id, a project-dependent display name, interpreter
 * id, timeout, tool path and per-file message cap, with an ordering used to sort them.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

/**
 * Base class for all external tool custom settings.
 */
public interface QualityToolConfiguration extends Comparable<QualityToolConfiguration> {
  String getId();

  String getPresentableName(@Nullable final Project project);

  String getInterpreterId();

  int getTimeout();

  void setTimeout(int timeout);

  String getToolPath();

  void setToolPath(String toolPath);

  int getMaxMessagesPerFile();

  void setMaxMessagesPerFile(int maxMessagesPerFile);
}
