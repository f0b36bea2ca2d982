// Stand-in for the IDE platform's Settings: the open settings dialog, which finds and selects its pages.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.util.ActionCallback;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Settings {
  DataKey<Settings> KEY = DataKey.create("SettingsEditor");

  <T extends Configurable> @Nullable T find(@NotNull Class<T> type);

  @Nullable Configurable find(@NotNull String id);

  @NotNull ActionCallback select(@Nullable Configurable configurable);
}
