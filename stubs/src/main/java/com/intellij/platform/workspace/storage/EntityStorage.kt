// Stand-in for the IDE platform's workspace-model storages: a list of entities, read-only or mutable.
package com.intellij.platform.workspace.storage

interface EntityStorage {
  fun <E : WorkspaceEntity> entities(entityClass: Class<E>): Sequence<E>

  fun toSnapshot(): EntityStorageSnapshot
}

interface EntityStorageSnapshot : EntityStorage

open class MutableEntityStorage(entities: Collection<WorkspaceEntity> = emptyList()) : EntityStorageSnapshot {
  private val myEntities = ArrayList(entities)

  override fun <E : WorkspaceEntity> entities(entityClass: Class<E>): Sequence<E> =
    myEntities.filterIsInstance(entityClass).asSequence()

  override fun toSnapshot(): EntityStorageSnapshot = MutableEntityStorage(myEntities)

  fun <T : WorkspaceEntity> addEntity(entity: T): T {
    myEntities.add(entity)
    return entity
  }

  fun removeEntity(entity: WorkspaceEntity): Boolean = myEntities.remove(entity)

  /** Entities here are their own builders, so the change applies to the entity in place. */
  @Suppress("UNCHECKED_CAST")
  fun <T : WorkspaceEntity, M : WorkspaceEntity.Builder<T>> modifyEntity(clazz: Class<M>, entity: T, change: M.() -> Unit): T {
    clazz.cast(entity).change()
    return entity
  }

  /** Takes over the other storage's entities. */
  fun addDiff(diff: MutableEntityStorage) {
    myEntities.clear()
    myEntities.addAll(diff.myEntities)
  }

  companion object {
    @JvmStatic
    fun create(): MutableEntityStorage = MutableEntityStorage()
  }
}

fun EntityStorage.toBuilder(): MutableEntityStorage = MutableEntityStorage(entities(WorkspaceEntity::class.java).toList())
