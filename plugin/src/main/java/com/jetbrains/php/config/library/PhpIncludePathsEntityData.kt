/*
 * Holds the stored state of one include-paths workspace entity, namely its paths list and an
 * optional exclude container, and turns that state into entity objects. wrapAsModifiable returns a
 * builder tied to a mutable storage. createEntity returns a view bound to a read snapshot, built
 * inside getCached. createDetachedEntity builds a new entity from the fields. Equality and hashing
 * cover paths and exclude, and also the entity source unless the IgnoringEntitySource variants are
 * used.
 */
package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.EntityInformation
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityData
import com.intellij.platform.workspace.storage.impl.containers.toMutableWorkspaceList
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

import java.util.ArrayList

class PhpIncludePathsEntityData : WorkspaceEntityData<PhpIncludePathsEntity>() {
    lateinit var paths: List<VirtualFileUrl>
    var exclude: PhpExcludePathsContainer? = null

    /**
     * Reading paths before it is assigned throws UninitializedPropertyAccessException, so this
     * lets callers check first.
     */
    internal fun isPathsInitialized(): Boolean = ::paths.isInitialized

    override fun wrapAsModifiable(diff: MutableEntityStorage): WorkspaceEntity.Builder<PhpIncludePathsEntity> {
        // The builder gets no entity, and both diff and snapshot point at the same mutable
        // storage.
        val modifiable = PhpIncludePathsEntityImpl.Builder(null)
        modifiable.diff = diff
        modifiable.snapshot = diff
        modifiable.id = createEntityId()
        return modifiable
    }

    override fun createEntity(snapshot: EntityStorage): PhpIncludePathsEntity {
        // The lambda wraps this data in an impl, attaches the snapshot and a fresh id, and is
        // passed to getCached.
        return getCached(snapshot) {
            val entity = PhpIncludePathsEntityImpl(this)
            entity.snapshot = snapshot
            entity.id = createEntityId()
            entity
        }
    }

    /**
     * The cast throws if the lookup result is not EntityMetadata, so the name must match the one
     * registered in MetadataStorageImpl.
     */
    override fun getMetadata(): EntityMetadata = MetadataStorageImpl.getMetadataByTypeFqn("com.jetbrains.php.config.library.PhpIncludePathsEntity") as EntityMetadata

    override fun clone(): PhpIncludePathsEntityData {
        val clonedEntity = super.clone()
        clonedEntity as PhpIncludePathsEntityData
        // The clone's paths list, which came from super.clone, is replaced by the result of
        // toMutableWorkspaceList.
        clonedEntity.paths = clonedEntity.paths.toMutableWorkspaceList()
        return clonedEntity
    }

    override fun getEntityInterface(): Class<out WorkspaceEntity> = PhpIncludePathsEntity::class.java
    /**
     * Both serialize and deserialize have empty bodies, so no field is written or read here.
     */
    override fun serialize(ser: EntityInformation.Serializer) {}

    override fun deserialize(de: EntityInformation.Deserializer) {}

    /**
     * Paths and entitySource go to the constructor, and exclude is copied in the configuration
     * block.
     */
    override fun createDetachedEntity(parents: List<WorkspaceEntity>): WorkspaceEntity = PhpIncludePathsEntity(paths, entitySource) {
        this.exclude = this@PhpIncludePathsEntityData.exclude
    }

    override fun getRequiredParents(): List<Class<out WorkspaceEntity>> {
        return ArrayList<Class<out WorkspaceEntity>>()
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        // The classes must match exactly, so an instance of a subclass never equals an instance of
        // this class.
        if (this::class != other::class) return false

        other as PhpIncludePathsEntityData

        if (this.entitySource != other.entitySource) return false
        if (this.paths != other.paths) return false
        if (this.exclude != other.exclude) return false
        return true
    }

    override fun equalsIgnoringEntitySource(other: Any?): Boolean {
        if (other == null) return false
        if (this::class != other::class) return false

        other as PhpIncludePathsEntityData

        if (this.paths != other.paths) return false
        if (this.exclude != other.exclude) return false
        return true
    }

    override fun hashCode(): Int {
        var result = entitySource.hashCode()
        result = 31 * result + paths.hashCode()
        // When exclude is null, the Kotlin Any?.hashCode extension yields 0, so the result is
        // 31*(31*hash(entitySource)+hash(paths)).
        result = 31 * result + exclude.hashCode()
        return result
    }

    override fun hashCodeIgnoringEntitySource(): Int {
        // This starts from the class hash instead of entitySource, so two data objects that differ
        // only in source get equal values, which agrees with equalsIgnoringEntitySource.
        var result = javaClass.hashCode()
        result = 31 * result + paths.hashCode()
        result = 31 * result + exclude.hashCode()
        return result
    }
}
