/*
 * Reads a profiler snapshot line by line through a 1 MB buffer over a possibly decompressed
 * stream, and checks and strips expected line prefixes. Two byte counters are kept apart: the one
 * under the buffer gives offsets for log messages, and the one on the raw file gives progress
 * against the file's length.
 */
package com.jetbrains.php.profiler.xdebug;

import com.google.common.io.CountingInputStream;
import com.jetbrains.php.profiler.PhpSnapshotFormatException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugProfilerSnapshotReader {
  private final @NotNull BufferedReader myReader;
  private final long FILE_SIZE;
  private final CountingInputStream dataInputStream;
  private final CountingInputStream progressBarInputStream;

  public XdebugProfilerSnapshotReader(@NotNull final CountingInputStream inputStream, @NotNull final CountingInputStream progressBarCountingStream,
                                      final long fileSize) {
    // Decodes with the platform default charset. The buffer reads ahead, so the data counter can
    // run up to 1 MB past the line being parsed.
    this.myReader = new BufferedReader(new InputStreamReader(inputStream), 1024 * 1024);
    this.dataInputStream = inputStream;
    this.progressBarInputStream = progressBarCountingStream;
    this.FILE_SIZE = fileSize;
  }

  /**
   * Null at end of stream; callers that accept the end of input use this instead of nextLine.
   */
  public @Nullable String rawNextLine() throws IOException {
    return myReader.readLine();
  }

  /**
   * Turns end of stream into an IOException, for places where another line is required.
   */
  public @NotNull String nextLine() throws IOException {
    final String line = rawNextLine();
    if (line == null) {
      throw new IOException("Unexpected stream end");
    }
    return line;
  }

  public double getFraction() {
    // Counts raw bytes, so compressed input is compared with its compressed on-disk length.
    return ((double)progressBarInputStream.getCount()) / FILE_SIZE;
  }

  public long getOffset() {
    return dataInputStream.getCount();
  }

  @NotNull
  public String parseNextLine(@NotNull String prefix, @NotNull String errorMessage) throws IOException, PhpSnapshotFormatException {
    return parseLine(nextLine(), prefix, errorMessage);
  }

  @NotNull
  public static String parseLine(@NotNull String line, @NotNull String prefix, @NotNull String errorMessage) throws PhpSnapshotFormatException {
    if (line.startsWith(prefix)) {
      return line.substring(prefix.length());
    }
    else {
      throw new PhpSnapshotFormatException(errorMessage + "(" + line + ")");
    }
  }

  @Nullable
  public static String tryParseLine(@NotNull String line, @NotNull String prefix) {
    if (line.startsWith(prefix)) {
      return line.substring(prefix.length());
    }
    else {
      return null;
    }
  }
}
