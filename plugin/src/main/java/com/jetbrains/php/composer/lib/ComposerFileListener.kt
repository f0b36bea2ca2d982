/*
 * Subscribes a project to local file system events and hands them to the Composer library manager
 * that the factory picks for each file. start and stop add or remove the subscription at most
 * once, guarded by an AtomicBoolean. Disposing the parent runs dispose and so stop. An edit to a
 * manager's own config file triggers configContentChanged directly on the thread delivering the
 * event. Created files trigger a reset check, and deleted files either remove a non-main config
 * and its service or trigger a reset check.
 */
package com.jetbrains.php.composer.lib

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileEvent
import com.intellij.openapi.vfs.VirtualFileListener
import com.jetbrains.php.composer.configData.ComposerConfigManager
import java.util.concurrent.atomic.AtomicBoolean

class ComposerFileListener(
  private val project: Project,
  disposable: Disposable,
) : VirtualFileListener, IComposerFileListener, Disposable {
  private val isActive: AtomicBoolean

  init {
    // Ties cleanup to the parent's lifetime, so the subscription ends even without an explicit
    // stop.
    Disposer.register(disposable, this)
    isActive = AtomicBoolean(false)
  }

  override fun contentsChanged(event: VirtualFileEvent) {
    val composerLibraryManager = ComposerLibraryServiceFactory.getInstance(project, event.file)
    // Other changed files are ignored, because only that manager's own config file causes a
    // reload.
    if (composerLibraryManager.config == event.file) {
      composerLibraryManager.configContentChanged()
    }
  }

  override fun fileCreated(event: VirtualFileEvent) {
    ComposerLibraryServiceFactory.getInstance(project, event.file).resetLibsIfNeeded(event.file, false)
  }

  override fun fileDeleted(event: VirtualFileEvent) {
    val configManager = ComposerConfigManager.getInstance(project)
    val composerLibraryManager = ComposerLibraryServiceFactory.getInstance(project, event.file)
    // The config is removed only if it is not the main config and getConfigPath returns the
    // deleted file's own path.
    if (event.file != configManager.getMainConfig() && event.file.path == configManager.getConfigPath(event.file.path)) {
      configManager.removeConfig(event.file.path)
      ComposerLibraryServiceFactory.remove(project, event.file.path)
    }
    else {
      // The true flag tells resetLibsIfNeeded that this is a deletion, while fileCreated passes
      // false.
      composerLibraryManager.resetLibsIfNeeded(event.file, true)
    }
  }

  override fun start() {
    // If start is called again while active, compareAndSet fails, so the listener is never added
    // twice.
    if (isActive.compareAndSet(false, true)) {
      if (logger.isTraceEnabled) {
        logger.trace("start composer file listener for project " + project.name)
      }
      LocalFileSystem.getInstance().addVirtualFileListener(this)
    }
  }

  override fun stop() {
    if (isActive.compareAndSet(true, false)) {
      if (logger.isTraceEnabled) {
        logger.trace("stop composer file listener for project " + project.name)
      }
      LocalFileSystem.getInstance().removeVirtualFileListener(this)
    }
  }

  override fun dispose() {
    if (logger.isTraceEnabled) {
      logger.trace("dispose composer file listener for project " + project.name)
    }
    // Going through stop means a dispose after an explicit stop does not remove the listener a
    // second time.
    stop()
  }

  companion object {
    private val logger = Logger.getInstance(ComposerFileListener::class.java)
  }
}
