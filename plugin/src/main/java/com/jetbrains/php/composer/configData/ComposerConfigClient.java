/*
 * Declares the plugin contract for reading parts of a Composer config. getPath lists
 * slash-separated key paths. parse receives the value found at each path, keyed by its last
 * segment. consume receives the result whenever it differs from the last one.
 */
package com.jetbrains.php.composer.configData;

import com.google.gson.JsonElement;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

@ApiStatus.Internal
public interface ComposerConfigClient<T> {

  ExtensionPointName<ComposerConfigClient<?>> EP_NAME = ExtensionPointName.create("com.jetbrains.php.composerConfigClient");

  /**
   * By default only the main config is accepted; with no main config, no file is.
   */
  default boolean isAccept(@NotNull Project project, @NotNull VirtualFile virtualFile) {
    VirtualFile mainConfig = ComposerConfigManager.getInstance(project).getMainConfig();
    return mainConfig != null && mainConfig.equals(virtualFile);
  }

  T parse(@NotNull Project project, @NotNull Map<String, JsonElement> componentToJsonFile, @NotNull VirtualFile configJson);

  void consume(T data, @NotNull Project project);

  @NotNull
  List<String> getPath();
}
