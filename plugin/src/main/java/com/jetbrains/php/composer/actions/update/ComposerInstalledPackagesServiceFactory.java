/*
 * Creates the ComposerInstalledPackagesService for a Composer config through the shared
 * ComposerConfigServiceFactory base.
 */
package com.jetbrains.php.composer.actions.update;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * The project service that keeps one {@link ComposerInstalledPackagesService} per composer.json config.
 */
public final class ComposerInstalledPackagesServiceFactory extends ComposerConfigServiceFactory<ComposerInstalledPackagesService> {
  public ComposerInstalledPackagesServiceFactory(@NotNull Project project) {
    super(project);
  }

  /**
   * Called with the config file that needs a service; the new service gets the project held by the
   * base class and that config.
   */
  @Override
  public @NotNull ComposerInstalledPackagesService createNewInstance(@NotNull VirtualFile config) {
    return new ComposerInstalledPackagesService(getProject(), config);
  }
}
