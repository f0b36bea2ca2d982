// Stand-in for the IDE platform's ToolWindow: a side panel of the IDE window.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

public interface ToolWindow {
  ContentManager getContentManager();

  /** Whether the tool window is shown; the stand-in host shows none. */
  default boolean isVisible() {
    return false;
  }

  default void activate(Runnable runnable) {
    if (runnable != null) runnable.run();
  }

  /** What lives as long as the tool window; the stand-in host disposes none. */
  default com.intellij.openapi.Disposable getDisposable() {
    return () -> {
    };
  }

  default void setAvailable(boolean available) {
  }

  default void show(Runnable runnable) {
    if (runnable != null) runnable.run();
  }

  com.intellij.openapi.util.Key<Boolean> SHOW_CONTENT_ICON = com.intellij.openapi.util.Key.create("ContentIcon");
}
