// Stand-in for the IDE platform's workspace-model list container: a mutable copy of a list.
package com.intellij.platform.workspace.storage.impl.containers

fun <T> List<T>.toMutableWorkspaceList(): MutableList<T> = ArrayList(this)
