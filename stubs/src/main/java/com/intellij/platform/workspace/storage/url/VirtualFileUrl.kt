// Stand-in for the IDE platform's workspace-model file URLs and the manager that hands them out.
package com.intellij.platform.workspace.storage.url

import com.intellij.openapi.vfs.VfsUtilCore

interface VirtualFileUrl {
  val url: String

  val presentableUrl: String
    get() = url.substringAfter("://")

  fun getFileName(): String = url.substringAfterLast('/')

  fun append(relativePath: String): VirtualFileUrl
}

interface VirtualFileUrlManager {
  fun fromUrl(url: String): VirtualFileUrl

  fun fromPath(path: String): VirtualFileUrl = fromUrl(VfsUtilCore.pathToUrl(path))

  companion object : VirtualFileUrlManager {
    // Makes a new URL on each call, equal to others by its text, while the platform's manager
    // reuses one instance per URL.
    override fun fromUrl(url: String): VirtualFileUrl = SimpleUrl(url.trimEnd('/'))
  }
}

private data class SimpleUrl(override val url: String) : VirtualFileUrl {
  override fun append(relativePath: String): VirtualFileUrl =
    if (relativePath.isEmpty()) this else SimpleUrl(url + "/" + relativePath.trim('/'))

  override fun toString(): String = url
}
