// Stand-in for the IDE platform's workspace-model WorkspaceEntityData: the stored fields of one entity, from which its
// read-only entity and its builder are made.
package com.intellij.platform.workspace.storage.impl

import com.intellij.platform.workspace.storage.EntityInformation
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong

abstract class WorkspaceEntityData<E : WorkspaceEntity> : Cloneable {
  lateinit var entitySource: EntitySource

  private val myCache = WeakHashMap<EntityStorage, E>()

  abstract fun wrapAsModifiable(diff: MutableEntityStorage): WorkspaceEntity.Builder<E>

  abstract fun createEntity(snapshot: EntityStorage): E

  abstract fun getMetadata(): EntityMetadata

  abstract fun getEntityInterface(): Class<out WorkspaceEntity>

  abstract fun serialize(ser: EntityInformation.Serializer)

  abstract fun deserialize(de: EntityInformation.Deserializer)

  abstract fun createDetachedEntity(parents: List<WorkspaceEntity>): WorkspaceEntity

  abstract fun getRequiredParents(): List<Class<out WorkspaceEntity>>

  abstract fun equalsIgnoringEntitySource(other: Any?): Boolean

  abstract fun hashCodeIgnoringEntitySource(): Int

  public override fun clone(): WorkspaceEntityData<E> {
    @Suppress("UNCHECKED_CAST")
    return super.clone() as WorkspaceEntityData<E>
  }

  /** A new id for an entity made from this data. */
  fun createEntityId(): Long = ourNextId.incrementAndGet()

  /** The entity made for this snapshot before, or a new one. */
  protected fun getCached(snapshot: EntityStorage, init: () -> E): E = myCache.getOrPut(snapshot, init)

  private companion object {
    val ourNextId = AtomicLong()
  }
}
