// Stand-in for the IDE platform's workspace-model metadata: descriptions of entity and class shapes.
package com.intellij.platform.workspace.storage.metadata.model

interface StorageTypeMetadata {
  val fqName: String
}

data class OwnPropertyMetadata(val name: String, val valueType: ValueTypeMetadata, val isComputable: Boolean,
                               val withDefault: Boolean, val isOpen: Boolean, val isKey: Boolean)

sealed class ValueTypeMetadata {
  sealed class SimpleType : ValueTypeMetadata() {
    abstract val isNullable: Boolean

    data class PrimitiveType(val type: String, override val isNullable: Boolean) : SimpleType()
    data class CustomType(val typeMetadata: StorageTypeMetadata, override val isNullable: Boolean) : SimpleType()
  }

  data class ParameterizedType(val primitive: SimpleType.PrimitiveType, val generics: List<ValueTypeMetadata>) : ValueTypeMetadata()
}

sealed class FinalClassMetadata : StorageTypeMetadata {
  data class ClassMetadata(override val fqName: String, val properties: List<OwnPropertyMetadata>,
                           val supertypes: List<String>) : FinalClassMetadata()

  data class KnownClass(override val fqName: String) : FinalClassMetadata()
}

data class EntityMetadata(override val fqName: String, val properties: List<OwnPropertyMetadata>, val supertypes: List<String>,
                          val extProperties: List<OwnPropertyMetadata>, val entityDataFqName: String,
                          val isAbstract: Boolean) : StorageTypeMetadata
