// Stand-in for the IDE platform's bridge from workspace-model file URLs to virtual files.
@file:JvmName("VirtualFileUrls")
package com.intellij.platform.backend.workspace

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

val VirtualFileUrl.virtualFile: VirtualFile?
  get() = VirtualFileManager.getInstance().findFileByUrl(url)
