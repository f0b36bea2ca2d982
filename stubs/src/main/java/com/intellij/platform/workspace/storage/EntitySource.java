// Stand-in for the IDE platform's workspace-model EntitySource: tells where an entity came from.
package com.intellij.platform.workspace.storage;

import com.intellij.platform.workspace.storage.url.VirtualFileUrl;

public interface EntitySource {
  default VirtualFileUrl getVirtualFileUrl() {
    return null;
  }
}
