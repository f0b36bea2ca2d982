// Stand-in for the IDE platform's workspace-model list container: a mutable copy of a list.
package com.intellij.platform.workspace.storage.impl.containers

class MutableWorkspaceList<E>(elements: Collection<E>) : ArrayList<E>(elements)

fun <T> List<T>.toMutableWorkspaceList(): MutableWorkspaceList<T> = MutableWorkspaceList(this)
