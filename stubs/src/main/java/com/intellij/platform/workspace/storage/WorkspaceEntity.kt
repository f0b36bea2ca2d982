// Stand-in for the IDE platform's workspace-model WorkspaceEntity and its builder.
package com.intellij.platform.workspace.storage

interface WorkspaceEntity {
  val entitySource: EntitySource

  interface Builder<T : WorkspaceEntity> : WorkspaceEntity {
    override var entitySource: EntitySource
  }
}

@Target(AnnotationTarget.CLASS)
annotation class GeneratedCodeApiVersion(val version: Int)
