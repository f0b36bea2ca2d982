// Stand-in for the IDE platform's workspace-model metadata storage: metadata looked up by class name.
package com.intellij.platform.workspace.storage.metadata.impl

import com.intellij.platform.workspace.storage.metadata.model.StorageTypeMetadata

abstract class MetadataStorageBase {
  private val myMetadata = HashMap<String, StorageTypeMetadata>()

  protected fun addMetadata(metadata: StorageTypeMetadata) {
    myMetadata[metadata.fqName] = metadata
  }

  fun getMetadataByTypeFqn(fqName: String): StorageTypeMetadata =
    myMetadata[fqName] ?: throw IllegalArgumentException("No metadata for $fqName")
}
