package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.impl.containers.MutableWorkspaceList
import com.intellij.platform.workspace.storage.impl.containers.toMutableWorkspaceList
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/**
 * The include-paths entity read from its stored data (PhpIncludePathsEntityData), bound to the
 * storage snapshot it was made for.
 */
class PhpIncludePathsEntityImpl(private val dataSource: PhpIncludePathsEntityData) : PhpIncludePathsEntity {
  var snapshot: EntityStorage? = null
  var id: Long = 0

  override val paths: List<VirtualFileUrl> get() = dataSource.paths
  override val exclude: PhpExcludePathsContainer? get() = dataSource.exclude
  override val entitySource: EntitySource get() = dataSource.entitySource

  /** A builder over a copy of the data, or over new data when none is given; bound to the storage it edits. */
  class Builder(result: PhpIncludePathsEntityData?) : PhpIncludePathsEntityBuilder {
    private val data: PhpIncludePathsEntityData = result ?: PhpIncludePathsEntityData()
    var diff: MutableEntityStorage? = null
    var snapshot: EntityStorage? = null
    var id: Long = 0

    override var entitySource: EntitySource
      get() = data.entitySource
      set(value) {
        data.entitySource = value
      }

    override var paths: MutableList<VirtualFileUrl>
      get() = (data.paths as? MutableWorkspaceList<VirtualFileUrl>) ?: data.paths.toMutableWorkspaceList().also { data.paths = it }
      set(value) {
        data.paths = value
      }

    override var exclude: PhpExcludePathsContainer?
      get() = data.exclude
      set(value) {
        data.exclude = value
      }
  }
}
