// Stand-in for the IDE platform's UsageViewDescriptorAdapter: a usage view descriptor with the common reference texts.
package com.intellij.refactoring.ui;

import com.intellij.usageView.UsageViewBundle;
import com.intellij.usageView.UsageViewDescriptor;
import org.jetbrains.annotations.NotNull;

public abstract class UsageViewDescriptorAdapter implements UsageViewDescriptor {
  @Override
  public @NotNull String getCodeReferencesText(int usagesCount, int filesCount) {
    return UsageViewBundle.getReferencesString(usagesCount, filesCount);
  }

  @Override
  public String getCommentReferencesText(int usagesCount, int filesCount) {
    return UsageViewBundle.getReferencesString(usagesCount, filesCount);
  }
}
