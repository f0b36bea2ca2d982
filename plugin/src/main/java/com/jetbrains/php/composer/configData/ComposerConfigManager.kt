package com.jetbrains.php.composer.configData

import com.google.common.collect.Sets
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.util.PathUtil
import com.intellij.util.xmlb.annotations.XCollection
import com.jetbrains.php.composer.ComposerDataService
import com.jetbrains.php.composer.ComposerUtils
import org.jetbrains.annotations.ApiStatus

/**
 * Manages Composer configuration file paths (`composer.json` locations) of a project.
 * The main configuration is stored in the [ComposerDataService]; [ComposerConfigManager]
 * stores all other configuration file paths in a workspace.
 */
@Service(Service.Level.PROJECT)
@State(name = "ComposerConfigs", storages = [Storage(StoragePathMacros.WORKSPACE_FILE)])
class ComposerConfigManager(private val project: Project)
  : SimplePersistentStateComponent<ComposerConfigManager.ComposerConfigState>(ComposerConfigState()) {

  /**
   * A concurrent set, because lookups may run on other threads while configs are added or removed.
   */
  private val configs: MutableSet<VirtualFile> =  Sets.newConcurrentHashSet()

  /**
   * Adds a `composer.json` file to this manager and notifies [ComposerDataService].
   */
  fun addConfig(context: VirtualFile) {
    // The in-memory set decides whether anything changed, so persisted state and the notification
    // are updated only for a file not already present.
    if (configs.add(context)) {
      state.configs.add(context.path)
      ComposerDataService.getInstance(project).configPathChanged(null, context.path)
    }
  }

  /**
   * Removes a configuration file path from this manager and notifies [ComposerDataService].
   */
  fun removeConfig(path: String) {
    // Matches by path rather than by file, so a config is still removed when only its path string
    // is known.
    if (configs.removeIf { it.path == path }) {
      state.configs.remove(path)
      ComposerDataService.getInstance(project).configPathChanged(path, null)
    }
  }

  /**
   * Sets all `composer.json` files in this manager and notifies [ComposerDataService].
   */
  fun setSubProjectConfigs(newConfigs: Collection<VirtualFile>) {
    // Only the difference is applied, so configs present in both sets are neither re-added nor
    // re-notified.
    val toAdd = newConfigs - configs
    // The set is materialized because the subtraction runs once per element of the current
    // configs.
    val toRemove = configs - newConfigs.toSet()
    toAdd.forEach(::addConfig)
    toRemove.forEach { removeConfig(it.path) }
  }

  /**
   * Returns a path to the deepest `composer.json` file in the directory where [context] file is located
   * or to the main `composer.json` file.
   */
  fun getConfigPath(context: PsiElement?): String? {
    val virtualFile = context?.containingFile?.virtualFile
    return getConfigPath(virtualFile)
  }

  /**
   * Returns a `composer.json` file from this manager or the main project `composer.json`
   * that is closest to the given [context], e.g. a `composer.json` in the sub-project root directory.
   */
  fun getConfig(context: VirtualFile?): VirtualFile? {
    val configPath = getConfigPath(context)
    return configPath?.let { ComposerUtils.refreshAndFindFileByPath(it) }
  }

  /**
   * Returns a `composer.json` file from this manager or the main project `composer.json`
   * that is closest to the file of the [context].
   */
  fun getConfig(context: PsiElement?): VirtualFile? {
    val virtualFile = context?.containingFile?.virtualFile
    return getConfig(virtualFile)
  }

  /**
   * Returns a path to the deepest `composer.json` file in the directory where [context] file is located
   * or to the main `composer.json` file.
   */
  fun getConfigPath(context: VirtualFile?): String? = getConfigPath(context?.path)

  /**
   * Returns a path to the deepest `composer.json` file in the directory where [path] file is located
   * or to the main `composer.json` file.
   */
  fun getConfigPath(path: String?): String? {
    if (path == null) {
      // With no path, the main config is preferred, and otherwise an arbitrary sub-project config
      // is used, since the set has no defined order.
      return getMainConfigPath() ?: configs.map { it.path }.firstOrNull()
    }
    // Picks the config whose directory is the file's own directory or one of its ancestors; the
    // trailing "/" stops "/a/b" from matching "/a/bc/composer.json". The longest path wins, so
    // "/p/sub/composer.json" beats "/p/composer.json" for "/p/sub/x.php".
    return getAllConfigPaths().filter {
      ProgressManager.checkCanceled()
      val parentPath = PathUtil.getParentPath(it)
      path.startsWith("$parentPath/") || (parentPath == path)
    }.maxByOrNull { ProgressManager.checkCanceled(); it.length } ?: getMainConfigPath()
  }

  /**
   * @return true if this manager has any configurations, or the manager is not supposed to contain configurations by default
   */
  fun isConfigured(): Boolean {
    // When sync notifications are turned off, the manager counts as configured even with no
    // sub-project configs.
    return !state.notifyAboutSettingsSync || configs.isNotEmpty()
  }

  /**
   * Sets whether settings sync notifications are expected; when `false`, [isConfigured] always returns `true`.
   */
  fun setNotifyAboutSettingsSync(value: Boolean) {
    state.notifyAboutSettingsSync = value
  }

  @ApiStatus.Internal
  fun getAllConfigs(): List<VirtualFile> = (configs + getMainConfig()).filterNotNull()

  @ApiStatus.Internal
  fun getAllConfigPaths(): List<String> {
    // Empty and duplicate paths are dropped, so the main config also listed as a sub-project
    // config appears once.
    return (configs.map { it.path } + getMainConfigPath()).filterNotNull().filter { it.isNotEmpty() }.distinct()
  }

  @ApiStatus.Internal
  fun hasConfigPaths(): Boolean = !configs.isEmpty() || !getMainConfigPath().isNullOrEmpty()

  @ApiStatus.Internal
  fun isConfigFile(file: VirtualFile?): Boolean =
    (file != null) && ((file.path == getMainConfigPath()) || configs.any { it.path == file.path })

  @ApiStatus.Internal
  fun getMainConfigPath(): String? = ComposerDataService.getInstance(project).configPath

  @ApiStatus.Internal
  fun getMainConfig(): VirtualFile? = getMainConfigPath()?.let { ComposerUtils.refreshAndFindFileByPath(it) }

  @ApiStatus.Internal
  fun getSubProjectConfigs(): Collection<VirtualFile> = configs

  override fun loadState(state: ComposerConfigState) {
    super.loadState(state)
    configs.clear()
    // Stored paths that no longer resolve to a file are skipped, so they stay in persisted state
    // but not in the in-memory set.
    state.configs.mapNotNull { ComposerUtils.refreshAndFindFileByPath(it) }.forEach { configs.add(it) }
  }

  class ComposerConfigState : BaseState() {
    @get:XCollection
    val configs: MutableList<String> by list()

    /**
     * Defaults to true, so a new project counts as unconfigured until a config is added.
     */
    var notifyAboutSettingsSync: Boolean by property(true)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ComposerConfigManager = project.service()
  }
}
