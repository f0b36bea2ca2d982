/*
 * Keeps one instance of T per Composer config path, created on first lookup and registered for
 * disposal with the project's ComposerDataService. The first lookup also installs a single config
 * listener that moves an instance to its config's new path, or disposes it when the config is gone
 * or not well configured.
 */
package com.jetbrains.php.composer.actions.update

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.php.composer.ComposerConfigListener
import com.jetbrains.php.composer.ComposerDataService
import com.jetbrains.php.composer.configData.ComposerConfigManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

abstract class ComposerConfigServiceFactory<T : Disposable>(
  protected val project: Project
) {
  private val instances: ConcurrentHashMap<String, T> = ConcurrentHashMap()
  private val listenerAdded = AtomicBoolean(false)

  fun getOrCreateInstance(context: VirtualFile?): T? {
    // Returns null when the context resolves to no Composer config; otherwise computeIfAbsent
    // creates at most one instance per path.
    val config = ComposerConfigManager.getInstance(project).getConfig(context) ?: return null
    val instance = instances.computeIfAbsent(config.path) { _ ->
      createNewInstance(config).also { Disposer.register(ComposerDataService.getInstance(project), it) }
    }

    // Move the instance to the new config path, or dispose it when the config is gone or broken
    if (listenerAdded.compareAndSet(false, true)) ComposerDataService.getInstance(project).addConfigListener(object : ComposerConfigListener {
      override fun configPathChanged(oldPath: String?, newPath: String?, isWellConfigured: Boolean) {
        if (oldPath == null) return
        if (newPath == null || !isWellConfigured) {
          instances.remove(oldPath)?.let { Disposer.dispose(it) }
        }
        else {
          // Copying before removing leaves the instance only under the new path, for example moved
          // from "/a/composer.json" to "/b/composer.json".
          instances[oldPath]?.let { instances[newPath] = it }
          instances.remove(oldPath)
        }
      }
    })
    return instance
  }

  abstract fun createNewInstance(config: VirtualFile): T
  /**
   * Returns the map's live values view, not a copy.
   */
  fun getAllInstances(): Collection<T> = instances.values
}
