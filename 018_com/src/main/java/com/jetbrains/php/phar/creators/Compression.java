/*
 * Picks, per compression kind, how an opened file stream is wrapped before its contents are read;
 * each constant supplies its own parseStream.
 */
package com.jetbrains.php.phar.creators;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public enum Compression {
  GZ {
    @Override
    InputStream parseStream(FileInputStream stream) throws IOException {
      // The constructor reads the gzip header at once, so input that is not gzip throws
      // IOException here.
      return new GZIPInputStream(stream);
    }
  },
  BZ {
    @Override
    InputStream parseStream(FileInputStream stream) throws IOException {
      // todo: bzip2 decompression is not implemented, the raw stream is returned
      return stream;
    }
  },
  NONE {
    @Override
    InputStream parseStream(FileInputStream stream) {
      return stream;
    }
  };

  abstract InputStream parseStream(FileInputStream stream) throws IOException;
}
