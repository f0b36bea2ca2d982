/*
 * Maps a Composer config file to the ComposerLibraryService that owns it, within one project.
 * Requests with no config, or with the main config path, go to the project-level
 * MainComposerLibraryService. Any other path gets one cached instance per path, created on first
 * request. That instance reloads its main files, listens for config path changes and is disposed
 * together with ComposerDataService. remove undoes that registration for a single path.
 */
package com.jetbrains.php.composer.lib

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.jetbrains.php.composer.ComposerConfigListener
import com.jetbrains.php.composer.ComposerDataService
import com.jetbrains.php.composer.ComposerUtils
import com.jetbrains.php.composer.configData.ComposerConfigManager
import org.jetbrains.annotations.ApiStatus
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class ComposerLibraryServiceFactory(private val project: Project) {
  /**
   * Keyed by the config file path; never holds the main service.
   */
  private val instances = ConcurrentHashMap<String, ComposerLibraryService>()

  private val composerConfigListeners = ConcurrentHashMap<ComposerLibraryService, ComposerConfigListener>()

  /**
   * For example, a null file or one whose path equals getMainConfigPath() takes the early return
   * and is never cached.
   */
  private fun getOrCreate(configFile: VirtualFile?): ComposerLibraryService {
    if (configFile == null || configFile.path == ComposerConfigManager.getInstance(project).getMainConfigPath()) {
      return project.getService(MainComposerLibraryService::class.java)
    }

    val newInstance = ComposerLibraryService(project, configFile)
    // putIfAbsent picks one winner when threads race on the same path. Only the winner reloads,
    // gets a listener and is registered for disposal. A losing newInstance is never returned.
    val oldInstance = instances.putIfAbsent(configFile.path, newInstance)
    if (oldInstance == null) {
      newInstance.reloadMainFiles()
      val composerConfigListener = object : ComposerConfigListener {
        override fun configPathChanged(oldPath: String?, newPath: String?) {
          newInstance.reloadMainFiles()
        }
      }
      ComposerDataService.getInstance(project).addConfigListener(composerConfigListener)
      composerConfigListeners[newInstance] = composerConfigListener
      // Ties the instance's lifetime to ComposerDataService, so it is disposed along with that
      // service even if remove is never called.
      Disposer.register(ComposerDataService.getInstance(project), newInstance)
    }

    return oldInstance ?: newInstance

  }

  private fun getOrCreate(configPath: String?): ComposerLibraryService {
    if (configPath == null || configPath == ComposerConfigManager.getInstance(project).getMainConfigPath()) {
      return project.getService(MainComposerLibraryService::class.java)
    }
    // If the path no longer resolves to a file, the null result falls back to the main service.
    return getOrCreate(ComposerUtils.refreshAndFindFileByPath(configPath))
  }


  @ApiStatus.Internal
  fun remove(configPath: String) {
    // Unknown paths do nothing, and entries whose config is null are left in place.
    instances[configPath]?.let {
      if (it.config != null) {
        // Teardown order is to unregister the listener, drop the cache entry, dispose the
        // instance, and only then reload its libraries with an empty set.
        composerConfigListeners.remove(it)?.let { listener -> ComposerDataService.getInstance(project).removeConfigListener(listener) }
        instances.remove(configPath)
        Disposer.dispose(it)
        it.reloadLibraries(true, emptySet(), it.isUpdatingLibrary, false)
      }
    }
  }

  companion object {

    @JvmStatic
    fun getInstance(project: Project, context: PsiElement?): ComposerLibraryService {
      // The config that owns the context is resolved first, so all elements under one
      // composer.json share a service.
      val configFile = ComposerConfigManager.getInstance(project).getConfig(context)
      return project.service<ComposerLibraryServiceFactory>().getOrCreate(configFile)
    }

    @JvmStatic
    fun getInstance(project: Project, context: VirtualFile?): ComposerLibraryService {
      val configFile = ComposerConfigManager.getInstance(project).getConfig(context)
      return project.service<ComposerLibraryServiceFactory>().getOrCreate(configFile)
    }

    @JvmStatic
    @ApiStatus.Internal
    fun getInstanceByConfigPath(project: Project, configPath: String?): ComposerLibraryService {
      return project.service<ComposerLibraryServiceFactory>().getOrCreate(configPath)
    }

    @JvmStatic
    @ApiStatus.Internal
    fun getInstanceByConfigFile(project: Project, configFile: VirtualFile?): ComposerLibraryService {
      return project.service<ComposerLibraryServiceFactory>().getOrCreate(configFile)
    }

    @JvmStatic
    fun remove(project: Project, configPath: String) {
      project.service<ComposerLibraryServiceFactory>().remove(configPath)
    }
  }
}
