/*
 * Names how a phar or its entries are compressed and undoes it at two levels. parseStream wraps a
 * whole tar archive stream, and parseEntryBytes inflates a single entry's stored bytes given its
 * expected size. BZ and NONE pass data through unchanged at both levels.
 */
package com.jetbrains.php.phar.creators;

import com.intellij.openapi.diagnostic.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

public enum Compression {
  GZ {
    @Override
    InputStream parseStream(final FileInputStream inputStream) throws IOException {
      return new GZIPInputStream(inputStream);
    }

    @Override
    public byte[] parseEntryBytes(final byte[] bytes, final int decompressedSize) {
      // A negative size cannot size the buffer, so the stored bytes are returned as they are.
      if (decompressedSize < 0) {
        LOG.warn("Invalid decompressed entry size: " + decompressedSize);
        return bytes;
      }
      // The nowrap flag expects raw deflate data with no zlib header or checksum.
      Inflater decompresser = new Inflater(true);
      decompresser.setInput(bytes, 0, bytes.length);
      byte[] result;
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is capped at decompressedSize: for 20000 the buffer is 8192 and the calls request
        // 8192, 8192 and then 3616 bytes, while a size of 0 skips the loop and yields an empty
        // array.
        byte[] buffer = new byte[Math.min(decompressedSize, 8192)];
        while (out.size() < decompressedSize && !decompresser.finished()) {
          int count = decompresser.inflate(buffer, 0, Math.min(buffer.length, decompressedSize - out.size()));
          // Zero means the inflater needs more input or a dictionary, neither of which will come,
          // so continuing to loop would never end.
          if (count == 0) {
            break;
          }
          out.write(buffer, 0, count);
        }
        result = out.toByteArray();
      }
      catch (DataFormatException e) {
        LOG.warn(e);
        result = bytes;
      }
      finally {
        decompresser.end();
      }
      return result;
    }
  },
  BZ {
    @Override
    InputStream parseStream(final FileInputStream inputStream)
      throws IOException {
      return inputStream;
    }

    public byte[] parseEntryBytes(final byte[] bytes, final int decompressedSize) {
      return bytes;
    }
  },
  NONE {
    @Override
    InputStream parseStream(final FileInputStream inputStream) {
      return inputStream;
    }

    public byte[] parseEntryBytes(final byte[] bytes, final int decompressedSize) {
      return bytes;
    }
  };

  private static final Logger LOG = Logger.getInstance(Compression.class);

  abstract InputStream parseStream(final FileInputStream inputStream) throws IOException;

  public abstract byte[] parseEntryBytes(final byte[] bytes, final int decompressedSize);
}
