/*
 * Turns a file on disk into a PharFile, picking the parser by file-name suffix. Native .phar and
 * .phar.zip files go to their own creators. Tar variants are opened here, decompressed by the
 * matching Compression, and scanned once to collect entry metadata. Entry contents are not read at
 * this point; Format.TAR.getBytes fetches them by rescanning for the name. Missing files and
 * unknown suffixes give null, while read failures raise PharParseException.
 */
package com.jetbrains.php.phar.creators;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.io.tar.TarEntry;
import com.intellij.util.io.tar.TarInputStream;
import com.jetbrains.php.phar.PharEntry;
import com.jetbrains.php.phar.PharFile;
import com.jetbrains.php.phar.PharParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PharFileCreator {

  private static final Logger LOG = Logger.getInstance(PharFileCreator.class);

  public static final String PHAR_RESERVED_DIRECTORY_NAME = ".phar";

  private PharFileCreator() {
  }

  @Nullable
  public static PharFile createPharFile(final File file) throws PharParseException {
    if (file == null || !file.exists()) {
      return null;
    }
    else {
      String fileName = file.getName();
      // The suffixes do not overlap: "a.phar.tar" does not end with ".phar", so each name matches
      // at most one branch.
      if (fileName.endsWith(".phar")) {
        return PharNativeFileCreator.createPharFile(file);
      }
      else if (fileName.endsWith(".phar.tar")) {
        return createPharFile(file, Compression.NONE);
      }
      else if (fileName.endsWith(".phar.tar.gz")) {
        return createPharFile(file, Compression.GZ);
      }
      else if (fileName.endsWith(".phar.tar.bz2")) {
        return createPharFile(file, Compression.BZ);
      }
      else if (fileName.endsWith(".phar.zip")) {
        return PharZipFileCreator.createPharFile(file);
      }
      else {
        LOG.warn("Support for '" + fileName + "' is not implemented yet.");
        return null;
      }
    }
  }

  @NotNull
  private static PharFile createPharFile(final File file,
                                         @NotNull final Compression compression) throws PharParseException {
    if (compression == Compression.BZ) {
      // bzip2 content is not decoded, so the file is built without listing its entries
      return new PharFile.Builder().buildFile(Format.TAR, compression, Collections.<PharEntry>emptyList(), file);
    }
    else {
      FileInputStream is;
      try {
        is = new FileInputStream(file);
      }
      catch (FileNotFoundException e) {
        throw new PharParseException("File '" + file.getPath() + "' not found", e);
      }

      InputStream parsedInputStream = null;
      TarInputStream stream = null;
      try {
        parsedInputStream = compression.parseStream(is);
        stream = new TarInputStream(parsedInputStream);
      }
      catch (IOException ex) {
        LOG.warn(ex);
        // If wrapping failed, the outermost stream that exists is closed so the open file handle
        // is released before the exception is raised.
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
        // The cause's message, with its first letter lowered, is appended after the path so the
        // two read as one sentence.
        throw new PharParseException("Failed to read phar '" + file.getPath() +
                               (ex.getMessage() != null ? ": " + StringUtil.decapitalize(ex.getMessage()) : ""));
      }

      // Ownership of the stream passes to the next method, which closes it.
      return createPharFile(file, compression, stream);
    }
  }

  /**
   * Reads tar headers only, building one metadata entry per archive member and skipping the
   * reserved .phar directory.
   */
  private static PharFile createPharFile(@NotNull final File file,
                                         @NotNull final Compression compression,
                                         @NotNull final TarInputStream stream) throws PharParseException {
    try {
      List<PharEntry> entries = new ArrayList<PharEntry>();
      PharFile.Builder fileBuilder = new PharFile.Builder();
      TarEntry entry;

      while ((entry = stream.getNextEntry()) != null) {
        String entryName = entry.getName();
        // Skips members inside the reserved directory, such as ".phar/stub.php" or
        // ".phar\signature". A member named exactly ".phar" is kept, and so is one like
        // ".pharlib/a.php", whose sixth character is not a separator.
        if (entryName.startsWith(PHAR_RESERVED_DIRECTORY_NAME)) {
          if (entryName.length() != PHAR_RESERVED_DIRECTORY_NAME.length()) {
            if (entryName.charAt(PHAR_RESERVED_DIRECTORY_NAME.length()) == '\\' ||
                entryName.charAt(PHAR_RESERVED_DIRECTORY_NAME.length()) == '/') {
              continue;
            }
          }
        }

        PharEntry.Builder builder = new PharEntry.Builder();
        builder.setFileName(entryName);
        builder.setUnixTimeStampOfFile(entry.getModTime().getTime());
        builder.setUncompressedFileSizeInBytes(entry.getSize());
        // Tar members carry no compression of their own, matching Format.TAR reporting no per-file
        // compression.
        builder.setCompression(Compression.NONE);

        PharEntry pharEntry = builder.buildEntry();
        entries.add(pharEntry);
      }

      // The archive-level compression is stored on the file, not on its entries.
      return fileBuilder.buildFile(Format.TAR, compression, entries, file);
    }
    catch (IOException e) {
      LOG.warn(e);
      throw new PharParseException("Failed to read tar phar '" + file.getPath() +
                             (e.getMessage() != null ? ": " + StringUtil.decapitalize(e.getMessage()) : ""));
    }
    finally {
      try {
        // Runs on success and failure alike, since this method owns the stream.
        stream.close();
      }
      catch (IOException e) {
        LOG.warn(e);
      }
    }
  }
}
