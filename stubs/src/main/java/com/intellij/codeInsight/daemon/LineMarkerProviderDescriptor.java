// Stand-in for the IDE platform's LineMarkerProviderDescriptor: a line marker provider the user can switch off by name.
package com.intellij.codeInsight.daemon;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class LineMarkerProviderDescriptor implements LineMarkerProvider {
  public @Nullable String getName() {
    return null;
  }

  public @Nullable Icon getIcon() {
    return null;
  }
}
