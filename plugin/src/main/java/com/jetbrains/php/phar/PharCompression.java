/*
 * Picks a compression kind from phar entry flags and decompresses entry data with it. Each
 * constant offers two routes: wrapStream decodes a stream, and unpack decodes a byte array into at
 * most the declared uncompressed size. checkSize rejects impossible sizes before any buffer is
 * sized. For GZ, unpack reads raw deflate data with no header, while wrapStream expects a gzip
 * header.
 */
package com.jetbrains.php.phar;

import com.intellij.util.BitUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.jetbrains.annotations.NotNull;

public enum PharCompression {
  NONE {
    @Override
    public @NotNull InputStream wrapStream(final @NotNull InputStream stream) {
      return stream;
    }

    @Override
    public @NotNull byte[] unpack(final @NotNull byte[] bytes, final long realSize) {
      // The declared size is ignored and the input is returned as is.
      return bytes;
    }
  },
  GZ {
    @Override
    public @NotNull InputStream wrapStream(final @NotNull InputStream stream) throws IOException {
      return new GZIPInputStream(stream);
    }

    @Override
    public @NotNull byte[] unpack(final @NotNull byte[] bytes, final long realSize) throws IOException {
      final int size = checkSize(realSize);
      // Capping the initial capacity at BUFFER_SIZE stops a large declared size from preallocating
      // memory; a realSize of 100 gets a 100-byte buffer.
      final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, BUFFER_SIZE));
      // nowrap=true reads raw deflate data without a zlib header or checksum.
      final Inflater inflater = new Inflater(true);
      try {
        inflater.setInput(bytes);
        final byte[] buffer = new byte[Math.min(size, BUFFER_SIZE)];
        // The loop stops at the declared size or at the end of the data, so truncated input
        // returns fewer bytes and raises no error.
        while (out.size() < size && !inflater.finished()) {
          // The request is clamped to what is still missing: for size 10000, the first call asks
          // for up to 8192 bytes and a later one for at most 1808.
          final int n = inflater.inflate(buffer, 0, Math.min(buffer.length, size - out.size()));
          // Zero means the inflater needs more input or a dictionary; stopping here prevents an
          // endless loop.
          if (n <= 0) break;
          out.write(buffer, 0, n);
        }
      }
      catch (DataFormatException e) {
        throw new IOException(e);
      }
      finally {
        // Frees the inflater's native memory even when inflation fails.
        inflater.end();
      }
      return out.toByteArray();
    }
  },
  BZ2 {
    @Override
    public @NotNull InputStream wrapStream(final @NotNull InputStream stream) throws IOException {
      return new BZip2CompressorInputStream(stream);
    }

    @Override
    public @NotNull byte[] unpack(final @NotNull byte[] bytes, final long realSize) throws IOException {
      final BZip2CompressorInputStream stream = new BZip2CompressorInputStream(new ByteArrayInputStream(bytes));
      try {
        return readAtMost(stream, checkSize(realSize));
      }
      finally {
        stream.close();
      }
    }
  };

  public abstract @NotNull InputStream wrapStream(@NotNull InputStream stream) throws IOException;

  public abstract @NotNull byte[] unpack(@NotNull byte[] bytes, long realSize) throws IOException;

  private static final int BUFFER_SIZE = 8192;

  private static int checkSize(final long realSize) throws IOException {
    // Negative sizes and sizes above int range, such as 3000000000, are rejected.
    if (realSize < 0 || realSize > Integer.MAX_VALUE) {
      throw new IOException("Invalid uncompressed size: " + realSize);
    }
    return (int)realSize;
  }

  /**
   * Reads until size bytes arrive or the stream ends, so early end-of-stream gives a shorter array
   * and size 0 gives an empty one.
   */
  private static @NotNull byte[] readAtMost(final @NotNull InputStream stream, final int size) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, BUFFER_SIZE));
    final byte[] buffer = new byte[BUFFER_SIZE];
    int remaining = size;
    while (remaining > 0) {
      final int n = stream.read(buffer, 0, Math.min(buffer.length, remaining));
      if (n <= 0) break;
      out.write(buffer, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }


  public static @NotNull PharCompression fromFlags(final long flags) {
    // The GZ bit is tested first, so flags with both bits set give GZ; the int cast drops the
    // upper 32 bits of flags.
    return BitUtil.isSet((int)flags, 0x00001000) ? GZ : BitUtil.isSet((int)flags, 0x00002000) ? BZ2 : NONE;
  }
}
