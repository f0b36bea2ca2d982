/*
 * Sets up Composer libraries when a non-default project opens. It first reads the roots of each
 * module's legacy vendors library and deletes that library, then reloads Composer libraries using
 * those roots. After that it notifies config listeners, refreshes the project view and starts
 * watching for stub and vendor changes. The roots are captured in a read action before the write
 * action deletes the library, so the reload still sees them.
 */
package com.jetbrains.php.composer.lib

import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.blockingContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.libraries.LibraryUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.php.composer.ComposerDataService
import com.jetbrains.php.composer.actions.update.ComposerConfigFileChangesTracker
import com.jetbrains.php.composer.configData.ComposerConfigManager
import com.jetbrains.php.composer.configData.ComposerJsonConfigService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun composerLibraryStartupActivityExecute(project: Project) {
  if (project.isDefault) {
    return
  }

  // instantiate services eagerly
  ComposerJsonConfigService.getInstance(project)
  ComposerConfigFileChangesTracker.getInstance(project)
  // smartReadAction waits for indexing to finish and returns both sets as a pair, one of roots and
  // one of modules to clean up.
  val (vendorsRoots, vendorsModulesToCleanupOldCopy) = smartReadAction(project) {
    // If the project was closed meanwhile, both sets come back empty, so nothing is deleted and
    // the reload gets no old roots.
    if (project.isDisposed) {
      emptySet<VirtualFile>() to emptySet<Module>()
    }
    else {
      val roots = mutableSetOf<VirtualFile>()
      val modulesToCleanupOldCopy = mutableSetOf<Module>()
      for (module in ModuleManager.getInstance(
        project).modules) {
        val vendorsLibrary = LibraryUtil.findLibrary(
          module, COMPOSER_VENDORS_LIBRARY_NAME)
        if (vendorsLibrary != null) {
          // Both source and class roots are collected, so a module with two roots of each adds
          // four entries, minus any duplicates the set drops.
          roots.addAll(vendorsLibrary.getFiles(OrderRootType.SOURCES))
          roots.addAll(vendorsLibrary.getFiles(OrderRootType.CLASSES))
          modulesToCleanupOldCopy.add(module)
        }
      }
      roots to modulesToCleanupOldCopy
    }
  }
  // The write action is skipped when no module has the vendors library.
  if (vendorsModulesToCleanupOldCopy.isNotEmpty()) {
    writeAction {
      for (module in vendorsModulesToCleanupOldCopy) {
        deleteLibrary(COMPOSER_VENDORS_LIBRARY_NAME, module)
      }
    }
  }

  val composerLibraryService = ComposerLibraryService.getInstance(project)
  val composerDataService = ComposerDataService.getInstance(project)
  smartReadAction(project) {
    // The same isUpdateLibrary value is passed for both of the last two parameters.
    composerLibraryService.reloadLibraries(true, vendorsRoots, composerDataService.isUpdateLibrary(), composerDataService.isUpdateLibrary())
  }

  // notify lifecycle listeners
  blockingContext {
    // Every listener of every config is told that Composer configs are initialized, and this
    // happens only after the libraries are reloaded.
    ComposerConfigManager.getInstance(project).getAllConfigs()
      .flatMap { getConfigListeners(project, it) }
      .forEach { it.composerConfigInitialized() }
  }

  // The project view is refreshed on the EDT so it shows the changed libraries.
  withContext(Dispatchers.EDT) {
    ProjectView.getInstance(project).refresh()
  }

  // Watching for changes begins only after the first reload has finished.
  listenToStubsChanges(project, composerLibraryService)
  listenToVendorChanges(project, composerLibraryService)
}
