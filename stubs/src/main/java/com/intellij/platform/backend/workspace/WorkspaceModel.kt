// Stand-in for the IDE platform's WorkspaceModel: a project's entity storage, updated as a whole.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.EntityStorageSnapshot
import com.intellij.platform.workspace.storage.MutableEntityStorage
import java.util.WeakHashMap

class WorkspaceModel private constructor() {
  private val myStorage = MutableEntityStorage()

  val currentSnapshot: EntityStorageSnapshot
    get() = myStorage.toSnapshot()

  val entityStorage: VersionedEntityStorage = object : VersionedEntityStorage {
    override val current: EntityStorage
      get() = myStorage.toSnapshot()
  }

  /**
   * This stub ignores the description and tells no listener; the platform publishes each update's
   * changes to its listeners.
   */
  fun updateProjectModel(description: String, updater: (MutableEntityStorage) -> Unit) {
    synchronized(myStorage) { updater(myStorage) }
  }

  interface VersionedEntityStorage {
    val current: EntityStorage
  }

  companion object {
    private val INSTANCES = WeakHashMap<Project, WorkspaceModel>()

    @JvmStatic
    fun getInstance(project: Project): WorkspaceModel = synchronized(INSTANCES) { INSTANCES.getOrPut(project) { WorkspaceModel() } }
  }
}
