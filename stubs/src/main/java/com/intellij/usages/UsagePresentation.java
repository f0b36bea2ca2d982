// Stand-in for the IDE platform's UsagePresentation: how a usage is shown (its text pieces, plain text and icon).
package com.intellij.usages;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface UsagePresentation {
  TextChunk @NotNull [] getText();

  @NotNull String getPlainText();

  @Nullable Icon getIcon();

  default @Nullable String getTooltipText() {
    return null;
  }
}
