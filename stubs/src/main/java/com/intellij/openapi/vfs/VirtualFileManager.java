// Stand-in for the IDE platform's VirtualFileManager: finds files by URL across file systems: the local one and those that
// plugin.xml registers as virtualFileSystem (by their key, each made once).
package com.intellij.openapi.vfs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VirtualFileManager {
  /** The topic file system changes are published on. */
  public static final com.intellij.util.messages.Topic<com.intellij.openapi.vfs.newvfs.BulkFileListener> VFS_CHANGES =
    new com.intellij.util.messages.Topic<>("VFS changes", com.intellij.openapi.vfs.newvfs.BulkFileListener.class);

  private static final VirtualFileManager INSTANCE = new VirtualFileManager();
  private static final String PROTOCOL_DELIMITER = "://";
  /**
   * Changes when files are created, deleted, moved or renamed; this host does not watch files, so it never changes.
   */
  public static final com.intellij.openapi.util.ModificationTracker VFS_STRUCTURE_MODIFICATIONS =
    com.intellij.openapi.util.ModificationTracker.NEVER_CHANGED;

  public static VirtualFileManager getInstance() {
    return INSTANCE;
  }

  private final Map<String, VirtualFileSystem> myRegistered = new ConcurrentHashMap<>();

  public VirtualFileSystem getFileSystem(String protocol) {
    LocalFileSystem local = LocalFileSystem.getInstance();
    if (protocol == null || protocol.equals(local.getProtocol())) return local;
    VirtualFileSystem made = myRegistered.get(protocol);
    if (made != null) return made;
    ClassLoader loader = VirtualFileManager.class.getClassLoader();
    for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(loader, "virtualFileSystem")) {
      if (!protocol.equals(entry.getAttribute("key"))) continue;
      String className = entry.getAttribute("implementationClass");
      synchronized (myRegistered) {
        return myRegistered.computeIfAbsent(protocol, p -> (VirtualFileSystem)com.intellij.ide.plugins.ExampleHost
          .create("virtualFileSystem", className, "", loader).instanceOrFail());
      }
    }
    return null;
  }

  public VirtualFile findFileByUrl(String url) {
    VirtualFileSystem fileSystem = getFileSystem(extractProtocol(url));
    return fileSystem == null ? null : fileSystem.findFileByPath(extractPath(url));
  }

  public VirtualFile refreshAndFindFileByUrl(String url) {
    return findFileByUrl(url);
  }

  public static String extractProtocol(String url) {
    int index = url.indexOf(PROTOCOL_DELIMITER);
    return index < 0 ? null : url.substring(0, index);
  }

  public static String extractPath(String url) {
    int index = url.indexOf(PROTOCOL_DELIMITER);
    return index < 0 ? url : url.substring(index + PROTOCOL_DELIMITER.length());
  }

  public static String constructUrl(String protocol, String path) {
    return protocol + PROTOCOL_DELIMITER + path;
  }

  private final Map<String, VirtualFileSystem> mySystems = new ConcurrentHashMap<>();

  public void registerFileSystem(VirtualFileSystem fileSystem) {
    mySystems.put(fileSystem.getProtocol(), fileSystem);
  }

  /** Registers the listener until parent is disposed; the stand-in file system sends no events. */
  public void addAsyncFileListenerBackgroundable(@org.jetbrains.annotations.NotNull AsyncFileListener listener,
                                                 @org.jetbrains.annotations.NotNull com.intellij.openapi.Disposable parent) {
  }
}
