/*
 * Holds the include path list behind PhpIncludePathsEntity in workspace storage and turns it into
 * read-only entities bound to a snapshot, modifiable builders bound to a mutable storage, clones
 * and detached entities. Equality and hashing come in two kinds: one compares the entity source
 * and the paths, and the other compares the paths only.
 */
package com.jetbrains.php.config.library

import com.intellij.workspaceModel.storage.EntityInformation
import com.intellij.workspaceModel.storage.EntityStorage
import com.intellij.workspaceModel.storage.MutableEntityStorage
import com.intellij.workspaceModel.storage.WorkspaceEntity
import com.intellij.workspaceModel.storage.impl.UsedClassesCollector
import com.intellij.workspaceModel.storage.impl.WorkspaceEntityData
import com.intellij.workspaceModel.storage.impl.containers.toMutableWorkspaceList
import com.intellij.workspaceModel.storage.url.VirtualFileUrl

class PhpIncludePathsEntityData : WorkspaceEntityData<PhpIncludePathsEntity>() {
    /**
     * As a lateinit property it throws if read before it is assigned; isPathsInitialized lets
     * callers check that first.
     */
    lateinit var paths: MutableList<VirtualFileUrl>

    fun isPathsInitialized(): Boolean = ::paths.isInitialized

    override fun wrapAsModifiable(diff: MutableEntityStorage): WorkspaceEntity.Builder<PhpIncludePathsEntity> {
        // The builder starts with null data, and both diff and snapshot point at the same mutable
        // storage, so its reads and writes go through that storage.
        val modifiable = PhpIncludePathsEntityImpl.Builder(null)
        modifiable.diff = diff
        modifiable.snapshot = diff
        modifiable.id = createEntityId()
        return modifiable
    }

    override fun createEntity(snapshot: EntityStorage): PhpIncludePathsEntity {
        // The lambda wraps this data in an impl bound to the given snapshot and a fresh id;
        // getCached decides whether the lambda runs or an earlier entity is returned.
        return getCached(snapshot) {
            val entity = PhpIncludePathsEntityImpl(this)
            entity.snapshot = snapshot
            entity.id = createEntityId()
            entity
        }
    }

    override fun clone(): PhpIncludePathsEntityData {
        val clonedEntity = super.clone()
        clonedEntity as PhpIncludePathsEntityData
        // The clone gets a list of its own built from the same URLs, so adding to or removing from
        // one object's paths leaves the other's unchanged.
        clonedEntity.paths = clonedEntity.paths.toMutableWorkspaceList()
        return clonedEntity
    }

    override fun getEntityInterface(): Class<out WorkspaceEntity> {
        return PhpIncludePathsEntity::class.java
    }

    override fun serialize(ser: EntityInformation.Serializer) {
    }

    override fun deserialize(de: EntityInformation.Deserializer) {
    }

    /**
     * Parents are ignored; the detached entity gets only this data's paths and source.
     */
    override fun createDetachedEntity(parents: List<WorkspaceEntity>): WorkspaceEntity {
        return PhpIncludePathsEntity(paths, entitySource) {
        }
    }

    override fun getRequiredParents(): List<Class<out WorkspaceEntity>> {
        val res = mutableListOf<Class<out WorkspaceEntity>>()
        return res
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (this::class != other::class) return false

        other as PhpIncludePathsEntityData

        if (this.entitySource != other.entitySource) return false
        if (this.paths != other.paths) return false
        return true
    }

    /**
     * Unlike equals, two objects with the same paths but different sources count as equal here.
     */
    override fun equalsIgnoringEntitySource(other: Any?): Boolean {
        if (other == null) return false
        if (this::class != other::class) return false

        other as PhpIncludePathsEntityData

        if (this.paths != other.paths) return false
        return true
    }

    override fun hashCode(): Int {
        var result = entitySource.hashCode()
        result = 31 * result + paths.hashCode()
        return result
    }

    override fun hashCodeIgnoringEntitySource(): Int {
        // Seeding with the class hash instead of the source keeps this consistent with
        // equalsIgnoringEntitySource, which also requires the same class.
        var result = javaClass.hashCode()
        result = 31 * result + paths.hashCode()
        return result
    }

    override fun collectClassUsagesData(collector: UsedClassesCollector) {
        // Records the runtime class of the paths list, and marks the usage data as varying per
        // entity.
        collector.add(paths::class.java)
        collector.sameForAllEntities = false
    }
}
