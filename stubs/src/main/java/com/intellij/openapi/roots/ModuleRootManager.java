// Stand-in for the IDE platform's ModuleRootManager: a module's roots and SDK (no SDK here). A module's content entries
// start as those its module file keeps (content roots with their excluded folders), else as its project's folder; a modifiable model's commit makes its entries (with their source folders) the module's.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;

public class ModuleRootManager {
  private static final java.util.Map<Module, ModuleRootManager> ourManagers =
    java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
  private java.util.List<ContentEntry> myEntries = new java.util.ArrayList<>();

  public static ModuleRootManager getInstance(Module module) {
    return ourManagers.computeIfAbsent(module, m -> {
      ModuleRootManager manager = new ModuleRootManager();
      if (m != null && m.getModuleNioFile() != null) {
        manager.myEntries.addAll(read(m.getModuleNioFile()));
      }
      else if (m != null && m.getProject() != null && m.getProject().getBasePath() != null) {
        manager.myEntries.add(new ContentEntry(com.intellij.openapi.vfs.VfsUtilCore.pathToUrl(m.getProject().getBasePath())));
      }
      return manager;
    });
  }

  /** The content entries that a module file keeps, with their excluded folders; $MODULE_DIR$ is the file's folder, or for a
   * module file in .idea the project's folder, as the IDE reads it. */
  private static java.util.List<ContentEntry> read(java.nio.file.Path moduleFile) {
    java.nio.file.Path folder = moduleFile.toAbsolutePath().getParent();
    String dir = (folder.endsWith(".idea") ? folder.getParent() : folder).toString().replace('\\', '/');
    org.jdom.Element roots = com.intellij.openapi.components.impl.stores.ComponentStore.componentElement(moduleFile.toFile(), "NewModuleRootManager");
    java.util.List<ContentEntry> entries = new java.util.ArrayList<>();
    for (Object content : roots == null ? java.util.List.of() : roots.getChildren("content")) {
      ContentEntry entry = new ContentEntry(((org.jdom.Element)content).getAttributeValue("url").replace("$MODULE_DIR$", dir));
      for (Object excluded : ((org.jdom.Element)content).getChildren("excludeFolder")) {
        entry.addExcludeFolder(((org.jdom.Element)excluded).getAttributeValue("url").replace("$MODULE_DIR$", dir));
      }
      entries.add(entry);
    }
    return entries;
  }

  public Sdk getSdk() {
    return null;
  }

  /** The content entries' folders that exist. */
  public com.intellij.openapi.vfs.VirtualFile[] getContentRoots() {
    return java.util.Arrays.stream(getContentEntries()).map(ContentEntry::getFile).filter(java.util.Objects::nonNull)
      .toArray(com.intellij.openapi.vfs.VirtualFile[]::new);
  }

  public ContentEntry[] getContentEntries() {
    return myEntries.toArray(new ContentEntry[0]);
  }

  private final com.intellij.openapi.roots.libraries.SimpleLibraryTable myLibraryTable =
    new com.intellij.openapi.roots.libraries.SimpleLibraryTable();

  /** The module's own libraries, kept in memory. */
  public com.intellij.openapi.roots.libraries.LibraryTable getModuleLibraryTable() {
    return myLibraryTable;
  }

  /** An editable copy of the module's roots; the module library table is kept in memory. */
  public ModifiableRootModel getModifiableModel() {
    java.util.List<ContentEntry> entries = new java.util.ArrayList<>(myEntries.stream().map(ContentEntry::copy).toList());
    boolean[] disposed = {false};
    return new ModifiableRootModel() {
      @Override
      public ContentEntry[] getContentEntries() {
        return entries.toArray(new ContentEntry[0]);
      }

      @Override
      public ContentEntry addContentEntry(com.intellij.openapi.vfs.VirtualFile root) {
        return addContentEntry(root.getUrl());
      }

      @Override
      public ContentEntry addContentEntry(String url) {
        ContentEntry entry = new ContentEntry(url);
        entries.add(entry);
        return entry;
      }

      @Override
      public void removeContentEntry(ContentEntry entry) {
        entries.remove(entry);
      }

      @Override
      public com.intellij.openapi.roots.libraries.LibraryTable getModuleLibraryTable() {
        return myLibraryTable;
      }

      @Override
      public void commit() {
        myEntries = entries;
        disposed[0] = true;
      }

      @Override
      public void dispose() {
        disposed[0] = true;
      }

      @Override
      public boolean isDisposed() {
        return disposed[0];
      }
    };
  }

  /** The content entries' source folders that exist (test source roots only where asked for). */
  public com.intellij.openapi.vfs.VirtualFile[] getSourceRoots(boolean includingTests) {
    return java.util.Arrays.stream(getContentEntries()).flatMap(entry -> java.util.Arrays.stream(entry.getSourceFolders()))
      .filter(folder -> includingTests || !folder.isTestSource()).map(SourceFolder::getFile).filter(java.util.Objects::nonNull)
      .toArray(com.intellij.openapi.vfs.VirtualFile[]::new);
  }

  /** A file is in the module's content when one of its content roots holds it. */
  public ModuleFileIndex getFileIndex() {
    return file -> {
      for (com.intellij.openapi.vfs.VirtualFile root : getContentRoots()) {
        if (com.intellij.openapi.vfs.VfsUtilCore.isAncestor(root, file, false)) return true;
      }
      return false;
    };
  }
}
