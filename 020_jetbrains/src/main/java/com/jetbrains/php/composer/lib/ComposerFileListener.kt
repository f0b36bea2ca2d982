/*
 * Forwards local file system events for one project to the Composer library manager that the
 * factory returns for the affected file. The listener is subscribed to LocalFileSystem only
 * between start and stop, and an AtomicBoolean makes both calls idempotent. Disposing the parent
 * disposable calls dispose, which calls stop. A content change to a manager's own config file is
 * passed on later through invokeLater. A created file triggers a library reset check. A deleted
 * non-main config drops its config and its library service, and any other deletion triggers a
 * reset check.
 */
package com.jetbrains.php.composer.lib

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileEvent
import com.intellij.openapi.vfs.VirtualFileListener
import com.jetbrains.php.composer.configData.ComposerConfigManager
import java.util.concurrent.atomic.AtomicBoolean

class ComposerFileListener(private val project: Project, disposable: Disposable) : VirtualFileListener, Disposable {
  private val isActive: AtomicBoolean

  override fun dispose() {
    if (logger.isTraceEnabled()) {
      logger.trace("dispose composer file listener for project " + project.getName())
    }
    this.stop()
  }

  init {
    // Registering with the parent means this listener is disposed, and so unsubscribed, when the
    // parent goes away, even if stop is never called.
    Disposer.register(disposable, this)
    isActive = AtomicBoolean(false)
  }

  fun start() {
    // If start is called while already active, compareAndSet fails and addVirtualFileListener is
    // not called again, so the listener is never subscribed twice.
    if (isActive.compareAndSet(false, true)) {
      if (logger.isTraceEnabled()) {
        logger.trace("start composer file listener for project " + project.getName())
      }

      LocalFileSystem.getInstance().addVirtualFileListener(this)
    }
  }

  fun stop() {
    // Calling stop when the listener is inactive, including a second dispose, does nothing, so
    // removeVirtualFileListener runs at most once per start.
    if (isActive.compareAndSet(true, false)) {
      if (logger.isTraceEnabled()) {
        logger.trace("stop composer file listener for project " + project.getName())
      }

      LocalFileSystem.getInstance().removeVirtualFileListener(this)
    }
  }

  override fun contentsChanged(event: VirtualFileEvent) {
    val manager = ComposerLibraryServiceFactory.getInstance(project, event.getFile())
    // Every content change looks up a manager, but only an edit to that manager's own config file
    // causes a reload.
    if (manager.getConfig() == event.getFile()) {
      // configContentChanged runs later on the application's event thread, not inside the file
      // event callback.
      ApplicationManager.getApplication().invokeLater(Runnable {
        manager.configContentChanged()
      })
    }
  }

  override fun fileCreated(event: VirtualFileEvent) {
    ComposerLibraryServiceFactory.getInstance(project, event.getFile()).resetLibsIfNeeded(event.getFile(),
                                                                                          false)
  }

  override fun fileDeleted(event: VirtualFileEvent) {
    val configManager = ComposerConfigManager.getInstance(project)
    val manager = ComposerLibraryServiceFactory.getInstance(project, event.getFile())
    // This branch is taken only when the deleted file is not the main config and getConfigPath
    // maps its path back to itself.
    if (event.getFile() != configManager.getMainConfig() &&
      event.getFile().getPath().equals(configManager.getConfigPath(event.getFile().getPath()))
    ) {
      configManager.removeConfig(event.getFile().getPath())
      ComposerLibraryServiceFactory.remove(project, event.getFile().getPath())
    }
    else {
      // The true flag marks a deletion, where fileCreated passes false for the same check.
      manager.resetLibsIfNeeded(event.getFile(), true)
    }
  }

  companion object {
    private val logger: Logger = Logger.getInstance(ComposerFileListener::class.java)
  }
}
