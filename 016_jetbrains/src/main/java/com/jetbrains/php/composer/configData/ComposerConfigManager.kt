/*
 * Tracks which composer.json configs a project uses: one main config, whose path comes from
 * ComposerDataService, plus a set of sub-project configs saved as path strings in the workspace
 * file. The in-memory set of files and the saved list of paths are kept in step by addConfig and
 * removeConfig, which also tell ComposerDataService about each change. getConfigPath maps any file
 * or path to the closest config above it. loadState rebuilds the in-memory set from the saved
 * paths when the state is loaded.
 */
package com.jetbrains.php.composer.configData

import com.google.common.collect.Sets
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.ex.temp.TempFileSystem
import com.intellij.psi.PsiElement
import com.intellij.util.xmlb.annotations.XCollection
import com.jetbrains.php.composer.ComposerDataService
import org.jetbrains.annotations.ApiStatus
import kotlin.jvm.JvmStatic

/**
 * Manages multiple composer.json configs or multiple PHP projects nested in one folder.
 */
@State(name = "ComposerConfigs", storages = [Storage(StoragePathMacros.WORKSPACE_FILE)])
class ComposerConfigManager(private val project: Project) :
  SimplePersistentStateComponent<ComposerConfigManager.ComposerConfigState>(ComposerConfigManager.ComposerConfigState()) {

  @get:ApiStatus.Internal
  val allConfigs: List<VirtualFile>
    get() = configs.plus(mainConfig).filterNotNull()

  /**
   * Concurrent set that mirrors state.configs; changing it only through addConfig and removeConfig
   * keeps the two in step.
   */
  private val configs: MutableSet<VirtualFile> = Sets.newConcurrentHashSet<VirtualFile>()

  @get:ApiStatus.Internal
  val mainConfigPath: String?
    get() = project.getService(ComposerDataService::class.java).configPath

  @get:ApiStatus.Internal
  val mainConfig: VirtualFile?
    get() {
      // The path is looked up again and refreshed on every access, so this is null whenever the
      // file cannot be found.
      val path = mainConfigPath
      return if (path != null) refreshAndFindFileByPath(path) else null
    }

  @get:ApiStatus.Internal
  val subProjectConfigs: Collection<VirtualFile>
    get() = configs

  fun addConfig(context: VirtualFile) {
    // add returns false for a file already present, so a duplicate neither grows the saved list
    // nor sends a second notification.
    if (configs.add(context)) {
      state.configs.add(context.path)
      ComposerDataService.getInstance(project).configPathChanged(null, context.path)
    }
  }

  fun removeConfig(path: String) {
    // Matches by path string, because removeConfig receives a path rather than a file.
    if (configs.removeIf { config -> config.path == path }) {
      state.configs.remove(path)
      ComposerDataService.getInstance(project).configPathChanged(path, null)
    }
  }

  fun setSubProjectConfigs(newConfigs: Collection<VirtualFile>) {
    // Only the difference is applied, so configs present in both collections trigger no
    // remove-and-add notifications.
    val configsToAdd = newConfigs.minus(configs)
    val configsToRemove = configs.minus(newConfigs.toSet())
    configsToAdd.forEach(this::addConfig)
    configsToRemove.forEach { config ->
      removeConfig(config.path)
    }
  }

  fun getConfigPath(context: PsiElement?): String? {
    return getConfigPath(context?.containingFile?.virtualFile)
  }

  fun getConfig(context: VirtualFile?): VirtualFile? {
    val path: String? = getConfigPath(context)
    return if (path != null) refreshAndFindFileByPath(path) else null
  }

  fun getConfig(context: PsiElement?): VirtualFile? {
    return getConfig(context?.containingFile?.virtualFile)
  }

  fun getConfigPath(context: VirtualFile?): String? {
    return getConfigPath(context?.path)
  }

  // Picks the deepest config whose directory contains the path, falling back to the main config.
  fun getConfigPath(path: String?): String? {
    // With no path, the main config is used; otherwise the first sub-project config is used, and
    // the set defines no order for it.
    if (path == null) return mainConfigPath ?: configs.map(VirtualFile::getPath).firstOrNull()
    val allConfigs: List<VirtualFile> =
      this.allConfigs.filter { config -> path.startsWith(config.parent.path + "/") }
    // For /p/sub/src/a.php, both /p/composer.json and /p/sub/composer.json match, and the longer
    // /p/sub/composer.json wins.
    val containingConfig: VirtualFile? = allConfigs.maxByOrNull { config -> config.path.length }
    return containingConfig?.path ?: mainConfigPath
  }

  val isConfigured: Boolean
    get() = !state.notifyAboutSettingsSync || !configs.isEmpty()

  fun setNotifyAboutSettingsSync(value: Boolean) {
    state.notifyAboutSettingsSync = value
  }

  private fun refreshAndFindFileByPath(path: String): VirtualFile? {
    var file: VirtualFile? = LocalFileSystem.getInstance().refreshAndFindFileByPath(path)
    // TempFileSystem is searched only in unit-test mode, when the file is not on the local disk.
    if (file == null && ApplicationManager.getApplication().isUnitTestMode) {
      file = TempFileSystem.getInstance().refreshAndFindFileByPath(path)
    }
    return file
  }

  public override fun loadState(state: ComposerConfigState) {
    super.loadState(state)
    // Saved paths whose files no longer exist are skipped here, but they stay in the saved state.
    state.configs.mapNotNull(LocalFileSystem.getInstance()::refreshAndFindFileByPath).forEach(this.configs::add)
  }

  class ComposerConfigState : BaseState() {
    @get:XCollection
    val configs: MutableList<String> by list<String>();
    var notifyAboutSettingsSync: Boolean by property(true);
  }


  companion object {
    @JvmStatic
    fun getInstance(project: Project): ComposerConfigManager {
      val service = project.getService(ComposerConfigManager::class.java)
              ?: error("Cannot find service ${ComposerConfigManager::class.java.name} in $project (classloader=${ComposerConfigManager::class.java.classLoader})")
      return service
    }
  }
}
