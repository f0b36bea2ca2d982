package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/**
 * Workspace entity holding the include path URLs and the excluded paths below them.
 */
interface PhpIncludePathsEntity : WorkspaceEntity {
  val paths: List<VirtualFileUrl>
  val exclude: PhpExcludePathsContainer?

  companion object {
    /** A builder of a new include-paths entity, as createPhpIncludePathsEntity makes it. */
    operator fun invoke(paths: List<VirtualFileUrl>,
                        entitySource: EntitySource,
                        init: (PhpIncludePathsEntityBuilder.() -> Unit)? = null): PhpIncludePathsEntityBuilder =
      PhpIncludePathsEntityType(paths, entitySource, init)
  }
}

@GeneratedCodeApiVersion(3)
interface PhpIncludePathsEntityBuilder : WorkspaceEntity.Builder<PhpIncludePathsEntity> {
  override var entitySource: EntitySource
  var paths: MutableList<VirtualFileUrl>
  var exclude: PhpExcludePathsContainer?
}

/** Excluded paths of the include-paths entity. */
data class PhpExcludePathsContainer(val paths: List<VirtualFileUrl>)

/** Source of the include-paths entity; all are alike. */
class PhpIncludePathsEntitySource : EntitySource {
  override fun equals(other: Any?): Boolean = other is PhpIncludePathsEntitySource
  override fun hashCode(): Int = javaClass.hashCode()
}

/** Source of the library root and runtime extension entities; all are alike. */
class PhpLibraryRootSource : EntitySource {
  override fun equals(other: Any?): Boolean = other is PhpLibraryRootSource
  override fun hashCode(): Int = javaClass.hashCode()
}

@JvmOverloads
fun createPhpIncludePathsEntity(paths: List<VirtualFileUrl>,
                                entitySource: EntitySource,
                                init: (PhpIncludePathsEntityBuilder.() -> Unit)? = null): PhpIncludePathsEntityBuilder {
  return PhpIncludePathsEntityType(paths, entitySource, init)
}
