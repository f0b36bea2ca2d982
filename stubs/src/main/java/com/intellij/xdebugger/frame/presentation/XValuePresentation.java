// Stand-in for the IDE platform's debugger XValuePresentation: how a value and its type are shown.
package com.intellij.xdebugger.frame.presentation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XValuePresentation {
  /** The type label shown beside the value; none by default. */
  public @Nullable String getType() {
    return null;
  }

  /** Writes the value's text to the renderer; nothing by default. */
  public void renderValue(@NotNull XValueTextRenderer renderer) {
  }

  /** Takes the pieces of a value's text as they are drawn. */
  public interface XValueTextRenderer {
    void renderValue(@NotNull String value);
  }
}
