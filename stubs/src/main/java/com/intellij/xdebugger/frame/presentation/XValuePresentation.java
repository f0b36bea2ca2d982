// Stand-in for the IDE platform's debugger XValuePresentation: how a value and its type are shown.
package com.intellij.xdebugger.frame.presentation;

import org.jetbrains.annotations.Nullable;

public abstract class XValuePresentation {
  /** The type label shown beside the value; none by default. */
  public @Nullable String getType() {
    return null;
  }
}
