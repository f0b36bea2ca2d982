// Stand-in for the IDE platform's UsageViewBundle: the usage view's texts.
package com.intellij.usageView;

import org.jetbrains.annotations.NotNull;

public final class UsageViewBundle {
  private UsageViewBundle() {
  }

  /** E.g. "3 references in 2 files". */
  public static @NotNull String getReferencesString(int usagesCount, int filesCount) {
    return usagesCount + (usagesCount == 1 ? " reference" : " references") + " in " + filesCount + (filesCount == 1 ? " file" : " files");
  }
}
