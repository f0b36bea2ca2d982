// Stand-in for the IDE platform's UsagePresentation: how a usage is shown in a usage tree (text chunks, icon, tooltip).
package com.intellij.usages;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public interface UsagePresentation {
  TextChunk @NotNull [] getText();

  @NotNull String getPlainText();

  Icon getIcon();

  default String getTooltipText() {
    return null;
  }
}
