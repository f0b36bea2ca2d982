// Stand-in for the IDE platform's TarInputStream: reads the entries of a tar archive one after another.
package com.intellij.util.io.tar;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TarInputStream extends FilterInputStream {
  private final TarArchiveInputStream myTar;

  public TarInputStream(InputStream in) {
    this(new TarArchiveInputStream(in));
  }

  private TarInputStream(TarArchiveInputStream tar) {
    super(tar);
    myTar = tar;
  }

  /** The next entry, or null at the end of the archive. */
  public TarEntry getNextEntry() throws IOException {
    TarArchiveEntry entry = myTar.getNextEntry();
    return entry == null ? null : new TarEntry(entry);
  }

  /** Copies the data of the current entry to the stream. */
  public void copyEntryContents(OutputStream out) throws IOException {
    myTar.transferTo(out);
  }
}
