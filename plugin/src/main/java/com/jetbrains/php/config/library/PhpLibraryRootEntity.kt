/*
 * Declares a workspace entity whose only data is a list of library root URLs.
 */
package com.jetbrains.php.config.library

import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

interface PhpLibraryRootEntity : WorkspaceEntity {

  val roots: List<VirtualFileUrl>
}
