/*
 * Lists the entries of a zip-format archive by walking a ZipInputStream through its entries and
 * building one PharEntry for each, leaving out names under the reserved directory. The public
 * method opens the stream, and the private overload consumes it and closes it on every path. Only
 * header data is used; entry contents are never read here.
 */
package com.jetbrains.php.phar.creators;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.phar.PharEntry;
import com.jetbrains.php.phar.PharFile;
import com.jetbrains.php.phar.PharParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;

public class PharZipFileCreator {
  private static final Logger LOG = Logger.getInstance(PharZipFileCreator.class);
  /**
   * Entries whose names begin with this directory followed by '/' are left out of the listing.
   */
  public static final String PHAR_RESERVED_DIRECTORY_NAME = ".phar";

  @NotNull
  public static PharFile createPharFile(File file) throws PharParseException {
    FileInputStream inputStream;
    try {
      inputStream = new FileInputStream(file);
    }
    catch (FileNotFoundException e) {
      throw new PharParseException("File '" + file.getPath() + "' not found", e);
    }
    // From here the zip stream wraps the file stream, and closing it in the overload closes both.
    ZipInputStream zipInputStream = new ZipInputStream(inputStream);
    return createPharFile(file, zipInputStream);
  }

  private static PharFile createPharFile(@NotNull File file, @NotNull ZipInputStream inputStream) throws PharParseException {
    try {
      ZipEntry entry;
      List<PharEntry> entries = new ArrayList<PharEntry>();
      PharFile.Builder fileBuilder = new PharFile.Builder();

      // getNextEntry advances through the entries one by one and returns null at the end of the
      // archive, which ends the loop.
      while ((entry = inputStream.getNextEntry()) != null) {
        // Example: ".phar/stub.php" is skipped, while ".phar" alone, ".pharx" and ".phar\x" are
        // kept.
        String entryName = entry.getName();
        // Entries under the reserved directory hold phar metadata and are not listed.
        if (entryName.startsWith(PHAR_RESERVED_DIRECTORY_NAME)
            && entryName.length() != PHAR_RESERVED_DIRECTORY_NAME.length()
            && entryName.charAt(PHAR_RESERVED_DIRECTORY_NAME.length()) != '\\'
            && entryName.charAt(PHAR_RESERVED_DIRECTORY_NAME.length()) == '/') {
          // entries inside the reserved directory are skipped
          continue;
        }

        PharEntry.Builder entryBuilder = new PharEntry.Builder();
        entryBuilder.setFileName(entryName);
        // These values come from the entry header as read so far; ZipEntry reports -1 for a size
        // or CRC it does not know.
        entryBuilder.setUnixTimeStampOfFile(entry.getTime());
        entryBuilder.setUncompressedFileSizeInBytes(entry.getSize());
        entryBuilder.setCrc32OfUncompressed(entry.getCrc());
        entryBuilder.setCompressedFileSizeInBytes(entry.getCompressedSize());
        entryBuilder.setCompression(Compression.NONE);
        PharEntry pharEntry = entryBuilder.buildEntry();
        entries.add(pharEntry);
      }

      return fileBuilder.buildFile(Format.ZIP, Compression.NONE, entries, file);
    }
    catch (IOException e) {
      LOG.warn(e);
      // The cause's message, with its first letter lowercased, is appended so the user sees why
      // reading failed.
      throw new PharParseException("Failed to read zip phar '" + file.getPath() + (e.getMessage() != null ? ": " + StringUtil.decapitalize(e.getMessage())
                                                                                                           : ""));
    }
    finally {
      // Runs on every path; a close failure is only logged.
      try {
        inputStream.close();
      }
      catch (IOException e) {
        LOG.warn(e);
      }
    }
  }
}
