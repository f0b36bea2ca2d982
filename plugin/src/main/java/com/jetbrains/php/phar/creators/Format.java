/*
 * Reads the raw bytes of one entry from a phar archive, with one strategy per container layout.
 * PHAR seeks to the offset stored in a PharNativeEntry and reads the entry's compressed size
 * directly. TAR and ZIP instead stream through the archive from the start until they reach an
 * entry with the same name. Every read failure is logged and yields an empty array rather than an
 * exception. supportsPerFileCompression reports whether entries can carry their own compression,
 * and only TAR answers no.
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
    @Override
    public @NotNull byte[] getBytes(File virtualFile, PharEntry pharEntry, Compression compression) {
      // Only native phar entries carry a byte offset, so receiving any other entry type is a
      // programming error.
      if (!(pharEntry instanceof PharNativeEntry)) {
        throw new IllegalStateException("Phar file should provide PharNativeEntry.");
      }

      PharNativeEntry nativePharEntry = (PharNativeEntry)pharEntry;
      try {
        RandomAccessFile raFile = new RandomAccessFile(virtualFile, "r");
        try {
          long offset = nativePharEntry.getOffset();
          long size = nativePharEntry.getCompressedSize();
          // Bounds are checked before allocating. For example, offset 100 and size 50 in a
          // 120-byte file fail because 50 > 120 - 100, and sizes above Integer.MAX_VALUE cannot
          // fit in a Java array.
          if (offset < 0 || size < 0 || size > Integer.MAX_VALUE || size > raFile.length() - offset) {
            throw new IOException("Entry '" + pharEntry.getName() + "' exceeds bounds of file '" + virtualFile.getPath() + "'");
          }
          raFile.seek(offset);
          byte[] bytes = new byte[(int)size];
          // The bytes are returned as stored, so they are still compressed if the entry is; this
          // format ignores the compression argument.
          raFile.readFully(bytes);
          return bytes;
        }
        catch (IOException e) {
          LOG.warn(e);
          return new byte[0];
        }
        finally {
          try {
            raFile.close();
          }
          catch (IOException e) {
            LOG.warn(e);
          }
        }
      }
      catch (FileNotFoundException e) {
        LOG.warn(e);
        return new byte[0];
      }
    }

    @Override
    public boolean supportsPerFileCompression() {
      return true;
    }
  },
  TAR {
    @Override
    public @NotNull byte[] getBytes(File virtualFile, PharEntry pharEntry, Compression compression) {
      FileInputStream fileInputStream;
      try {
        fileInputStream = new FileInputStream(virtualFile);
      }
      catch (FileNotFoundException e) {
        return new byte[0];
      }
      InputStream inputStream = null;
      TarInputStream tarInputStream = null;
      try {
        // Here the compression argument describes the whole archive, for example gz, rather than a
        // single entry.
        inputStream = compression.parseStream(fileInputStream);
        tarInputStream = new TarInputStream(inputStream);
        TarEntry entry;
        while ((entry = tarInputStream.getNextEntry()) != null) {
          // The first exact name match wins; copyEntryContents copies only the current entry's
          // data.
          if (entry.getName().equals(pharEntry.getName())) {
            final ByteArrayOutputStream writer = new ByteArrayOutputStream();
            tarInputStream.copyEntryContents(writer);
            return writer.toByteArray();
          }
        }
        // An entry that is not found is logged at error level, while I/O failures are logged as
        // warnings.
        LOG.error("Entry '" + pharEntry.getName() + "' not found in file '" + virtualFile.getPath() + "'");
        return new byte[0];
      }
      catch (IOException e) {
        LOG.warn(e);
        return new byte[0];
      }
      finally {
        try {
          // Closes only the outermost stream opened so far.
          if (tarInputStream != null) {
            tarInputStream.close();
          }
          else if (inputStream != null) {
            inputStream.close();
          }
          else {
            fileInputStream.close();
          }
        }
        catch (IOException e) {
          LOG.warn(e);
        }
      }
    }

    @Override
    public boolean supportsPerFileCompression() {
      // Tar has no per-entry compression, which matches PharFileCreator setting Compression.NONE
      // on every tar entry.
      return false;
    }
  },
  ZIP {
    @Override
    public @NotNull byte[] getBytes(File virtualFile, PharEntry pharEntry, Compression compression) {
      FileInputStream fileInputStream;
      try {
        fileInputStream = new FileInputStream(virtualFile);
      }
      catch (FileNotFoundException e) {
        return new byte[0];
      }
      ZipInputStream zipInputStream = null;
      try {
        // ZipInputStream inflates each entry, so the returned bytes are the uncompressed content,
        // and the compression argument is unused.
        zipInputStream = new ZipInputStream(fileInputStream);
        ZipEntry entry;
        while ((entry = zipInputStream.getNextEntry()) != null) {
          if (entry.getName().equals(pharEntry.getName())) {
            // loadBytes stops at the end of the current entry, because ZipInputStream signals
            // end-of-stream at each entry boundary.
            return FileUtil.loadBytes(zipInputStream);
          }
        }
        LOG.error("Entry '" + pharEntry.getName() + "' not found in file '" + virtualFile.getPath() + "'");
        return new byte[0];
      }
      catch (IOException e) {
        LOG.warn(e);
        return new byte[0];
      }
      finally {
        try {
          if (zipInputStream != null) {
            zipInputStream.close();
          }
          else {
            fileInputStream.close();
          }
        }
        catch (IOException e) {
          LOG.warn(e);
        }
      }
    }

    @Override
    public boolean supportsPerFileCompression() {
      return true;
    }
  };

  private static Logger LOG = Logger.getInstance(Format.class);

  public abstract @NotNull byte[] getBytes(File virtualFile, PharEntry pharEntry, Compression compression);

  public abstract boolean supportsPerFileCompression();
}
