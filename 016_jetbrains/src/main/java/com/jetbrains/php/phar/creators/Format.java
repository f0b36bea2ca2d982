/*
 * Reads the bytes of one named entry from a phar archive file, with one constant per container
 * layout deciding how to find them. PHAR seeks straight to the offset recorded in a
 * PharNativeEntry. TAR and ZIP reopen the file and scan entries in order until a name matches
 * exactly, so each call costs a pass over the archive. I/O failures, out-of-range entries and
 * names that are not found end in an empty array rather than an exception.
 * supportsPerFileCompression reports whether entries in that layout may carry their own
 * compression.
 */
package com.jetbrains.php.phar.creators;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.io.tar.TarEntry;
import com.intellij.util.io.tar.TarInputStream;
import com.jetbrains.php.phar.PharEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;

public enum Format {
  PHAR {
    public boolean supportsPerFileCompression() {
      return true;
    }

    @NotNull
    @Override
    public byte[] getBytes(final File file, final PharEntry pharEntry, final Compression compression) {
      // Only native entries carry the content offset needed for seeking, so any other PharEntry
      // subtype is a caller error.
      if (!(pharEntry instanceof PharNativeEntry)) {
        throw new IllegalStateException("Phar file should provide PharNativeEntry.");
      }
      PharNativeEntry entry = (PharNativeEntry)pharEntry;

      RandomAccessFile raFile;
      try {
        raFile = new RandomAccessFile(file, "r");
      }
      catch (FileNotFoundException e) {
        LOG.warn(e);
        return new byte[0];
      }

      try {
        long offset = entry.getOffset();
        long compressedSize = entry.getCompressedSize();
        // The size must fit an int array, and comparing offset with length minus size avoids the
        // overflow that offset plus size could hit; for example, offset 100 with size 50 in a
        // 120-byte file gives 100 > 70 and is rejected.
        if (offset < 0 || compressedSize < 0 || compressedSize > Integer.MAX_VALUE ||
            offset > raFile.length() - compressedSize) {
          LOG.warn("Entry '" + pharEntry.getName() + "' exceeds bounds of file '" + file.getPath() + "'");
          return new byte[0];
        }
        raFile.seek(offset);
        int size = (int)compressedSize;
        byte[] content = new byte[size];
        // readFully throws EOFException if the file ends early, which the catch turns into an
        // empty result.
        raFile.readFully(content);
        return content;
      }
      catch (IOException e) {
        LOG.warn(e);
      }
      finally {
        try {
          raFile.close();
        }
        catch (IOException e) {
          LOG.warn(e);
        }
      }
      // Reached only after an IOException while seeking or reading.
      return new byte[0];
    }
  },

  TAR {
    @NotNull
    @Override
    public byte[] getBytes(final File file, final PharEntry pharEntry, final Compression compression) {
      FileInputStream is;
      try {
        is = new FileInputStream(file);
      }
      catch (FileNotFoundException e) {
        return new byte[0];
      }

      InputStream parsedInputStream = null;
      TarInputStream stream = null;
      try {
        // The whole archive stream is decompressed here; for GZ a bad header fails before any
        // entry is read.
        parsedInputStream = compression.parseStream(is);
        stream = new TarInputStream(parsedInputStream);

        TarEntry entry;
        while ((entry = stream.getNextEntry()) != null) {
          if (entry.getName().equals(pharEntry.getName())) {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            stream.copyEntryContents(outStream);
            return outStream.toByteArray();
          }
        }

        LOG.error("Entry '" + pharEntry.getName() + "' not found in file '" + file.getPath() + "'");
        return new byte[0];
      }
      catch (IOException e) {
        LOG.warn(e);
      }
      finally {
        // Only the outermost stream that was created is closed, relying on it to close the one it
        // wraps; if parseStream failed, the raw file stream is closed instead.
        try {
          if (stream != null) {
            stream.close();
          }
          else if (parsedInputStream != null) {
            parsedInputStream.close();
          }
          else {
            is.close();
          }
        }
        catch (IOException e) {
          LOG.warn(e);
        }
      }
      return new byte[0];
    }

    public boolean supportsPerFileCompression() {
      return false;
    }
  },

  ZIP {
    @NotNull
    @Override
    public byte[] getBytes(final File file, final PharEntry pharEntry, final Compression compression) {
      FileInputStream is;
      try {
        is = new FileInputStream(file);
      }
      catch (FileNotFoundException e) {
        return new byte[0];
      }

      ZipInputStream stream = null;
      try {
        // Entries are read through ZipInputStream, so the compression argument is not used here.
        stream = new ZipInputStream(is);
        ZipEntry entry;
        while ((entry = stream.getNextEntry()) != null) {
          if (entry.getName().equals(pharEntry.getName())) {
            // Reads from the current position, where ZipInputStream ends input at the end of the
            // matched entry's data.
            byte[] content = FileUtil.loadBytes(stream);
            return content;
          }
        }

        LOG.error("Entry '" + pharEntry.getName() + "' not found in file '" + file.getPath() + "'");
        return new byte[0];
      }
      catch (IOException e) {
        LOG.warn(e);
      }
      finally {
        try {
          if (stream != null) {
            stream.close();
          }
          else {
            is.close();
          }
        }
        catch (IOException e) {
          LOG.warn(e);
        }
      }
      return new byte[0];
    }

    public boolean supportsPerFileCompression() {
      return true;
    }
  };

  private static Logger LOG = Logger.getInstance(Format.class);

  @NotNull
  public abstract byte[] getBytes(final File file, final PharEntry entry, final Compression compression);

  /**
   * True for PHAR and ZIP, false for TAR, whose content is compressed, if at all, as a whole
   * archive.
   */
  public abstract boolean supportsPerFileCompression();
}
