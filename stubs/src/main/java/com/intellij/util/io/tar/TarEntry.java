// Stand-in for the IDE platform's TarEntry: one entry of a tar archive.
package com.intellij.util.io.tar;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

import java.util.Date;

public class TarEntry {
  private final TarArchiveEntry myEntry;

  TarEntry(TarArchiveEntry entry) {
    myEntry = entry;
  }

  public String getName() {
    return myEntry.getName();
  }

  public long getSize() {
    return myEntry.getSize();
  }

  public Date getModTime() {
    return myEntry.getModTime();
  }

  public boolean isDirectory() {
    return myEntry.isDirectory();
  }
}
