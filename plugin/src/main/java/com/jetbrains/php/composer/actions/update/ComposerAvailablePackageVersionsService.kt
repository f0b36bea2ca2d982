/*
 * Keeps, for one Composer config file, a map from package name to the version it can be updated
 * to, lowercasing names so lookups ignore case. Config and lock change callbacks ask the project's
 * ComposerUpdateAvailabilityService to refresh the versions for this config. Every read and write
 * is skipped while the project's isLoadUpdateAvailability setting is off. Instances come from the
 * nested Factory, one per config path, through the companion getters.
 */
package com.jetbrains.php.composer.actions.update

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.jetbrains.php.composer.ComposerDataService
import java.util.concurrent.ConcurrentHashMap

class ComposerAvailablePackageVersionsService(
  private val project: Project,
  private val config: VirtualFile
) : ComposerConfigFileListener, Disposable {

  private val myPackageToAvailableVersions: ConcurrentHashMap<String, String> = ConcurrentHashMap()

  override fun dispose() {
  }

  /**
   * On first load the refresh is only scheduled, while later composer.json and lock changes ask
   * for an immediate update.
   */
  override fun composerConfigInitialized() {
    project.service<ComposerUpdateAvailabilityService>().scheduleUpdateAvailablePackageVersions(config)
  }

  override fun composerJsonChanged() {
    project.service<ComposerUpdateAvailabilityService>().updateAvailablePackageVersions(config)
  }

  /**
   * A lock change that may arrive during dumb mode triggers no refresh here.
   */
  override fun composerLockChanged(mayBeInDumbMode: Boolean) {
    if (!mayBeInDumbMode) {
      project.service<ComposerUpdateAvailabilityService>().updateAvailablePackageVersions(config)
    }
  }

  fun updateAvailableVersions(readyToUpdatePackages: Map<String, String>) {
    if (!ComposerDataService.getInstance(project).isLoadUpdateAvailability) return
    // The whole map is replaced, so packages missing from the new map lose their entry; for
    // example {"Vendor/Pkg" to "2.0"} is stored under "vendor/pkg".
    myPackageToAvailableVersions.clear()
    myPackageToAvailableVersions.putAll(readyToUpdatePackages.mapKeys { it.key.lowercase() })
  }

  fun getUpdateAvailableVersion(packageName: String): String? {
    // With the setting off, every package reads as having no available update.
    if (!ComposerDataService.getInstance(project).isLoadUpdateAvailability) return null
    return myPackageToAvailableVersions[packageName.lowercase()]
  }

  fun removeUpdateAvailableVersion(packageName: String) {
    if (!ComposerDataService.getInstance(project).isLoadUpdateAvailability) return
    myPackageToAvailableVersions.remove(packageName.lowercase())
  }

  class Factory(project: Project) : ComposerConfigServiceFactory<ComposerAvailablePackageVersionsService>(project) {
    override fun createNewInstance(config: VirtualFile): ComposerAvailablePackageVersionsService {
      return ComposerAvailablePackageVersionsService(project, config)
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project, config: VirtualFile?): ComposerAvailablePackageVersionsService? {
      return project.service<Factory>().getOrCreateInstance(config)
    }

    @JvmStatic
    fun getInstance(project: Project, config: PsiElement?): ComposerAvailablePackageVersionsService? {
      // Resolves the element to the virtual file of its containing file, passing null on when the
      // element or file is null.
      val configFile = config?.containingFile?.virtualFile
      return getInstance(project, configFile)
    }

    @JvmStatic
    fun getAllInstances(project: Project): Collection<ComposerAvailablePackageVersionsService> {
      return project.service<Factory>().getAllInstances()
    }
  }
}
