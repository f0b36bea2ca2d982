/*
 * An application-level service holding command-line tool descriptions, obtained through
 * ServiceManager and backed by a folder under the IDE config path.
 */
package com.jetbrains.php.framework.data;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.Nullable;

/**
 * The command-line tool descriptions that every project sees, kept under the IDE's config folder.
 */
final class FrameworkApplicationDataService extends FrameworkDataServiceBase {

  static FrameworkApplicationDataService getInstance() {
    return ServiceManager.getService(FrameworkApplicationDataService.class);
  }

  FrameworkApplicationDataService() {
    // initialize runs in the constructor, so the base state is set up before getInstance hands the
    // service out.
    initialize();
  }

  @Override
  protected @Nullable VirtualFile getDescriptionsDir(boolean createIfNotFound) {
    // The folder is the config path plus "/commandlinetools"; with createIfNotFound false, a
    // missing folder can give null.
    return getOrCreateChildDir(null, PathManager.getConfigPath() + "/commandlinetools", createIfNotFound);
  }

  @Override
  protected boolean isProjectLevel() {
    // Marks these descriptions as shared by all projects rather than stored per project.
    return false;
  }
}
