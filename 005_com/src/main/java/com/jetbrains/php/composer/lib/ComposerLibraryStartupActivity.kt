/*
 * On project open, removes the Composer vendors library from every module that has it, keeping
 * that library's source and class roots. It then has the library service reload libraries with
 * those roots, tells each config's listeners that configs are initialized, refreshes the project
 * view and subscribes to stubs and vendor changes. Reads run in smart read actions, the removal in
 * one write action, each step after the last.
 */
package com.jetbrains.php.composer.lib

import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.libraries.LibraryUtil
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.php.composer.ComposerDataService
import com.jetbrains.php.composer.actions.update.ComposerConfigFileChangesTracker
import com.jetbrains.php.composer.configData.ComposerConfigManager
import com.jetbrains.php.composer.configData.ComposerJsonConfigService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ComposerLibraryStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    if (project.isDefault) {
      return
    }
    // Only forces these two services to be created; the returned instances are not used here.
    ComposerJsonConfigService.getInstance(project)
    ComposerConfigFileChangesTracker.getInstance(project)

    // Collect the roots of the vendors library in every module and the modules that still have it
    val (filesToDeleteLibrariesContaining, modulesToDeleteLibrariesIn) = smartReadAction(project) {
      // If the project is disposed before the read runs, both sets come back empty, so no library
      // is deleted below.
      if (project.isDisposed) return@smartReadAction emptySet<VirtualFile>() to emptySet<Module>()
      val packages = linkedSetOf<VirtualFile>()
      val modules = linkedSetOf<Module>()
      ModuleManager.getInstance(project).modules.forEach { module ->
        LibraryUtil.findLibrary(module, COMPOSER_VENDORS_LIBRARY_NAME)?.let { library ->
          packages.addAll(library.getFiles(OrderRootType.SOURCES))
          packages.addAll(library.getFiles(OrderRootType.CLASSES))
          modules.add(module)
        }
      }
      packages to modules
    }

    // Skips the write action when no module had the library.
    if (modulesToDeleteLibrariesIn.isNotEmpty()) {
      writeAction {
        modulesToDeleteLibrariesIn.forEach { module ->
          deleteLibrary(COMPOSER_VENDORS_LIBRARY_NAME, module)
        }
      }
    }

    val composerLibraryService = ComposerLibraryService.getInstance(project)
    val dataService = ComposerDataService.getInstance(project)
    // Runs only after the write action above, so the reload sees modules with the vendors library
    // already removed.
    smartReadAction(project) {
      composerLibraryService.reloadLibraries(true,
                                             filesToDeleteLibrariesContaining,
                                             dataService.isUpdateLibrary,
                                             dataService.isUpdateLibrary)
    }
    
    ComposerConfigManager.getInstance(project).getAllConfigs().flatMap { config ->
      getConfigListeners(project, config)
    }.forEach { listener ->
      listener.composerConfigInitialized()
    }

    // Switches to the EDT just for the view refresh; execution then returns to the caller's
    // context.
    withContext(Dispatchers.EDT) {
      ProjectView.getInstance(project).refresh()
    }
    // Both listeners are attached only after the initial reload and share the same library
    // service.
    listenToStubsChanges(project, composerLibraryService)
    listenToVendorChanges(project, composerLibraryService)
  }
}
