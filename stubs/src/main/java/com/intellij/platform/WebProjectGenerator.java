// Stand-in for the IDE platform's WebProjectGenerator: fills a new project's directory from settings.
package com.intellij.platform;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public abstract class WebProjectGenerator<T> {
  public abstract @NotNull String getName();

  public abstract String getDescription();

  public abstract void generateProject(@NotNull Project project, @NotNull VirtualFile baseDir, @NotNull T settings, @NotNull Module module);

  public abstract @NotNull ProjectGeneratorPeer<T> createPeer();

  public interface SettingsStateListener {
    default void stateChanged(boolean validSettings) {
    }
  }

  /** The settings form of a generator, in the older form. */
  public interface GeneratorPeer<T> extends ProjectGeneratorPeer<T> {
  }
}
