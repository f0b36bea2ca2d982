// Stand-in for the IDE platform's ModuleRootManager: a module's roots and SDK (no SDK here).
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;

public class ModuleRootManager {
  private static final ModuleRootManager INSTANCE = new ModuleRootManager();

  public static ModuleRootManager getInstance(Module module) {
    return INSTANCE;
  }

  public Sdk getSdk() {
    return null;
  }

  /** The module's content roots; the stand-in module has none. */
  public com.intellij.openapi.vfs.VirtualFile[] getContentRoots() {
    return new com.intellij.openapi.vfs.VirtualFile[0];
  }

  /** The module's content entries; the stand-in module has none. */
  public ContentEntry[] getContentEntries() {
    return new ContentEntry[0];
  }

  private final com.intellij.openapi.roots.libraries.SimpleLibraryTable myLibraryTable =
    new com.intellij.openapi.roots.libraries.SimpleLibraryTable();

  /** An editable copy of the module's roots; the module library table is kept in memory. */
  public ModifiableRootModel getModifiableModel() {
    java.util.List<ContentEntry> entries = new java.util.ArrayList<>(java.util.List.of(getContentEntries()));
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

  /** The module's source roots; the stand-in module has none. */
  public com.intellij.openapi.vfs.VirtualFile[] getSourceRoots(boolean includingTests) {
    return new com.intellij.openapi.vfs.VirtualFile[0];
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
