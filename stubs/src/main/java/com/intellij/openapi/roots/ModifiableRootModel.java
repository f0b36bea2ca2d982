// Stand-in for the IDE platform's ModifiableRootModel: an editable copy of a module's roots and libraries.
package com.intellij.openapi.roots;

import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.vfs.VirtualFile;

public interface ModifiableRootModel {
  ContentEntry[] getContentEntries();

  ContentEntry addContentEntry(VirtualFile root);

  ContentEntry addContentEntry(String url);

  void removeContentEntry(ContentEntry entry);

  LibraryTable getModuleLibraryTable();

  void commit();

  void dispose();

  boolean isDisposed();
}
