/*
 * Turns local file system events for a project into Composer library updates in two phases.
 * prepareChange scans the events in the background and records Action values.
 * Applier.afterVfsChange replays them once the change is applied: it reloads a config, resets
 * libraries for a new, copied or deleted directory, or removes a subproject. Events arrive only
 * between start and stop, which add and dispose a child registration.
 */
package com.jetbrains.php.composer.lib

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.jetbrains.php.composer.ComposerUtils
import com.jetbrains.php.composer.configData.ComposerConfigManager
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Listens for Composer file changes.
 */
class AsyncComposerFileListener(private val project: Project, disposable: Disposable) : AsyncFileListener, IComposerFileListener, Disposable {

  /**
   * Checked in both prepareChange and afterVfsChange, so a stop between the two phases drops
   * actions that were already prepared.
   */
  private val isActive = AtomicBoolean(false)
  private val registration = AtomicReference<Disposable?>(null)

  companion object {
    private val logger = Logger.getInstance(AsyncComposerFileListener::class.java)
  }

  init {
    // Ties this listener's lifetime to the given parent, so disposing the parent runs dispose and
    // thus stop.
    Disposer.register(disposable, this)
  }

  override fun prepareChange(events: List<VFileEvent>): AsyncFileListener.ChangeApplier? {
    if (!isActive.get() || project.isDisposed) {
      return null
    }
    val configManager = ComposerConfigManager.getInstance(project)
    val mainConfigPath: String? = configManager.getMainConfigPath()
    val localFileSystem = LocalFileSystem.getInstance()
    val actions = ArrayList<Action>()
    for (event in events) {
      ProgressManager.checkCanceled()
      if (event.fileSystem != localFileSystem) continue
      if (event is VFileContentChangeEvent) {
        val path: String = event.path
        val configFilePath: String? = configManager.getConfigPath(path)
        // Acts only when getConfigPath returns the changed path itself.
        if (configFilePath != null && path == configFilePath) {
          actions.add(Action.ConfigContentChanged(configFilePath))
        }
      }
      else if (event is VFileCreateEvent) {
        if (event.isDirectory) {
          // The config file is resolved now, in the background phase; the new directory is looked
          // up only after the change, in fileAfterChange.
          actions.add(Action.ResetLibraries(resolveConfigFile(configManager.getConfigPath(event.getPath())), event, false))
        }
      }
      else if (event is VFileCopyEvent) {
        if (event.getFile().isDirectory) {
          actions.add(Action.ResetLibraries(resolveConfigFile(configManager.getConfigPath(event.getPath())), event, false))
        }
      }
      else if (event is VFileDeleteEvent) {
        val path: String = event.path
        val configFilePath: String? = configManager.getConfigPath(path)
        // Example: deleting a non-main config that getConfigPath maps to itself yields
        // RemoveSubproject, while the main one falls through to the directory check below.
        if (path != mainConfigPath && path == configFilePath) {
          // Do not handle the deletion of the main composer.json
          actions.add(Action.RemoveSubproject(path))
        }
        else if (event.getFile().isDirectory) {
          // deleted is true here, so fileAfterChange returns this snapshot instead of inspecting
          // the event.
          actions.add(Action.ResetLibraries(resolveConfigFile(configFilePath), event, true, event.getFile()))
        }
      }
    }
    // Returning null tells the platform there is nothing to apply after the change.
    return if (actions.isEmpty()) null else Applier(actions)
  }

  private inner class Applier(private val actions: List<Action>) : AsyncFileListener.ChangeApplier {
    override fun afterVfsChange() {
      // Rechecked because stop or project disposal may happen between prepareChange and this call.
      if (!isActive.get() || project.isDisposed) {
        return
      }
      for (action in actions) {
        when (action) {
          is Action.ConfigContentChanged -> {
            val manager = ComposerLibraryServiceFactory.getInstanceByConfigPath(project, action.configPath)

            val config = manager.getConfig()
            // The change is forwarded only if the manager's current config has exactly the
            // recorded path; otherwise nothing happens.
            if (config != null && config.getPath() == action.configPath) {
              manager.configContentChanged()
            }
          }

          is Action.ResetLibraries -> {
            // Skips the action when no file is found after the change, such as a copy whose
            // created file cannot be found.
            val fileAfterChange = fileAfterChange(action) ?: continue
            ComposerLibraryServiceFactory.getInstanceByConfigFile(project, action.configFile)
              .resetLibsIfNeeded(fileAfterChange, action.deleted)
          }

          is Action.RemoveSubproject -> {
            ComposerConfigManager.getInstance(project).removeConfig(action.path)
            ComposerLibraryServiceFactory.remove(project, action.path)
          }
        }
      }
    }
  }

  private fun resolveConfigFile(configPath: String?): VirtualFile? =
    configPath?.let { ComposerUtils.refreshAndFindFileByPath(it) }

  private sealed interface Action {
    data class ConfigContentChanged(val configPath: String) : Action
    data class ResetLibraries(val configFile: VirtualFile?, val event: VFileEvent, val deleted: Boolean, val snapshotFile: VirtualFile? = null) : Action
    data class RemoveSubproject(val path: String) : Action
  }

  /**
   * Picks the directory whose libraries should be reset: the snapshot for deletions, the created
   * file for creates and the copy target for copies. Any other event kind is an error.
   */
  private fun fileAfterChange(action: Action.ResetLibraries): VirtualFile? {
    if (action.deleted) {
      // For deleted files use the file captured at prepareChange time.
      return action.snapshotFile
    }
    val event = action.event
    return when (event) {
      is VFileCreateEvent -> event.file
      is VFileCopyEvent -> event.findCreatedFile()
      else -> error("Unexpected event for non-deleted ResetLibraries: ${action.event}")
    }
  }

  override fun start() {
    // compareAndSet makes repeated start calls no-ops, so only one registration exists at a time.
    if (isActive.compareAndSet(false, true)) {
      if (logger.isTraceEnabled()) {
        logger.trace("start composer file listener for project " + project.getName())
      }
      val reg = Disposer.newDisposable(this, "ComposerFileListener registration")
      registration.set(reg)
      // Registering with reg means that disposing reg unregisters the listener, and reg is itself
      // a child of this listener.
      VirtualFileManager.getInstance().addAsyncFileListenerBackgroundable(this, reg)
    }
  }

  override fun stop() {
    if (isActive.compareAndSet(true, false)) {
      if (logger.isTraceEnabled()) {
        logger.trace("stop composer file listener for project " + project.getName())
      }
      // getAndSet clears the field, so a later start creates a fresh registration.
      val reg = registration.getAndSet(null)
      if (reg != null) {
        Disposer.dispose(reg)
      }
    }
  }

  override fun dispose() {
    if (logger.isTraceEnabled()) {
      logger.trace("dispose composer file listener for project " + project.getName())
    }
    // Stopping clears isActive, so any applier that was already prepared becomes a no-op.
    stop()
  }
}
