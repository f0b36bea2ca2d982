// Stand-in for the IDE platform's VirtualFileManager: the file systems, by protocol.
package com.intellij.openapi.vfs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VirtualFileManager {
  private static final VirtualFileManager INSTANCE = new VirtualFileManager();
  private final Map<String, VirtualFileSystem> mySystems = new ConcurrentHashMap<>();

  public static VirtualFileManager getInstance() {
    return INSTANCE;
  }

  public VirtualFileSystem getFileSystem(String protocol) {
    return protocol == null ? null : mySystems.get(protocol);
  }

  public void registerFileSystem(VirtualFileSystem fileSystem) {
    mySystems.put(fileSystem.getProtocol(), fileSystem);
  }
}
