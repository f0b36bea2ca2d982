// Stand-in for the IDE platform's VirtualFileUrlManagerUtil: the file URL manager of a project (one shared here).
@file:JvmName("VirtualFileUrlManagerUtil")
package com.intellij.workspaceModel.ide

import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager

fun VirtualFileUrlManager.Companion.getInstance(project: Project): VirtualFileUrlManager = VirtualFileUrlManager
