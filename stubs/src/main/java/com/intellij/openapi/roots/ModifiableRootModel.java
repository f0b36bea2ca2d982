// Stand-in for the IDE platform's ModifiableRootModel: an editable copy of a module's content entries, applied by
// commit() or dropped by dispose().
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModifiableRootModel {
  private final List<ContentEntry> myEntries;
  private boolean myDisposed;

  public ModifiableRootModel(ContentEntry[] entries) {
    myEntries = new ArrayList<>(Arrays.asList(entries));
  }

  public ContentEntry[] getContentEntries() {
    return myEntries.toArray(new ContentEntry[0]);
  }

  public ContentEntry addContentEntry(VirtualFile file) {
    return addContentEntry(file.getUrl());
  }

  public ContentEntry addContentEntry(String url) {
    ContentEntry entry = new ContentEntry(url);
    myEntries.add(entry);
    return entry;
  }

  public void removeContentEntry(ContentEntry entry) {
    myEntries.remove(entry);
  }

  /** Applies the changes to the module; the stand-in module keeps no roots, so nothing is kept. */
  public void commit() {
    myDisposed = true;
  }

  public void dispose() {
    myDisposed = true;
  }

  public boolean isDisposed() {
    return myDisposed;
  }
}
