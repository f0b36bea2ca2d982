@file:JvmName("ComposerLibraryStartupActivityKt")

package com.jetbrains.php.composer.lib

import com.intellij.openapi.Disposable
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.composer.actions.update.ComposerAvailablePackageVersionsService
import com.jetbrains.php.composer.actions.update.ComposerConfigFileListener
import com.jetbrains.php.composer.actions.update.ComposerInstalledPackagesService
import com.jetbrains.php.composer.json.ComposerInstallNotifier
import com.jetbrains.php.config.library.PhpAdditionalLibraryManager

/** The name of the library that older projects kept the Composer vendor files in. */
val COMPOSER_VENDORS_LIBRARY_NAME: String
  get() = PhpBundle.message("framework.composer.vendors.library.name")

/**
 * The services that hear about the composer.json / composer.lock of the config that covers [context]:
 * that config's installed packages and available versions, and the project's install notifier.
 */
fun getConfigListeners(project: Project, context: VirtualFile?): Collection<ComposerConfigFileListener> =
  listOfNotNull(ComposerInstalledPackagesService.getInstance(project, context),
                ComposerAvailablePackageVersionsService.getInstance(project, context),
                ComposerInstallNotifier.getInstance(project))

fun listenToStubsChanges(project: Project, composerLibraryService: ComposerLibraryService) =
  ComposerLibraryStartupActivity.listenToStubsChanges(project, composerLibraryService)

fun listenToVendorChanges(project: Project, disposable: Disposable) =
  ComposerLibraryStartupActivity.listenToVendorChanges(project, disposable)

fun deleteLibrary(libraryName: String, module: Module) = PhpAdditionalLibraryManager.deleteLibrary(libraryName, module)
