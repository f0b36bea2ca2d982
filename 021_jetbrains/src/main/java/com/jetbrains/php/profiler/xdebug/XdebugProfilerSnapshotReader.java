/*
 * Wraps an input stream in a buffered line reader and matches whole lines against regular
 * expressions to pull out their capture groups. The try variants return null on a mismatch, and
 * the parse variants turn that into PhpSnapshotFormatException with the caller's message. The
 * parseNextLine forms first take the next line from the stream, failing at its end.
 */
package com.jetbrains.php.profiler.xdebug;

import com.jetbrains.php.profiler.PhpSnapshotFormatException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugProfilerSnapshotReader {
  @NotNull private BufferedReader myReader;

  public XdebugProfilerSnapshotReader(@NotNull InputStream inputStream) {
    // InputStreamReader without a charset decodes with the platform default charset.
    myReader = new BufferedReader(new InputStreamReader(inputStream));
  }

  public
  @Nullable
  String rawNextLine() throws IOException {
    // Returns null at end of stream, so callers can treat it as a normal stop.
    return myReader.readLine();
  }

  public
  @NotNull
  String nextLine() throws IOException {
    final String result = rawNextLine();
    if (result == null) {
      // End of stream becomes IOException, for places where more lines are required.
      throw new IOException("Unexpected stream end");
    }
    return result;
  }

  @NotNull
  public String parseNextLine(@NotNull Pattern pattern, @NotNull String errorMessage) throws IOException, PhpSnapshotFormatException {
    return parseLine(nextLine(), pattern, errorMessage);
  }

  @NotNull
  public String[] parseNextLine(@NotNull Pattern pattern, int groupCount, @NotNull String errorMessage) throws IOException, PhpSnapshotFormatException {
    return parseLine(nextLine(), pattern, groupCount, errorMessage);
  }

  @NotNull
  public static String parseLine(@NotNull String line, @NotNull Pattern pattern, @NotNull String errorMessage) throws IOException, PhpSnapshotFormatException {
    String result = tryParseLine(line, pattern);
    if (result == null) {
      // The offending line is appended in parentheses, e.g. "incorrect file name(xyz)"; the
      // multi-group form below reports the message alone.
      throw new PhpSnapshotFormatException(errorMessage + "(" + line + ")");
    }
    return result;
  }

  @NotNull
  public static String[] parseLine(@NotNull String line, @NotNull Pattern pattern, int groupCount, @NotNull String errorMessage) throws IOException, PhpSnapshotFormatException {
    String[] result = tryParseLine(line, pattern, groupCount);
    if (result == null) {
      throw new PhpSnapshotFormatException(errorMessage);
    }
    return result;
  }

  @Nullable
  public static String tryParseLine(@NotNull String line, @NotNull Pattern pattern) throws IOException {
    final Matcher fileNameMatcher = pattern.matcher(line);
    // matches() needs the whole line, so "xfl=a" fails against fl=(.*); a pattern with other than
    // one group yields null even when it matches.
    if (!fileNameMatcher.matches() || fileNameMatcher.groupCount() != 1) {
      return null;
    }
    return fileNameMatcher.group(1);
  }

  @Nullable
  public static String[] tryParseLine(@NotNull String line, @NotNull Pattern pattern, int groupCount) throws IOException {
    final Matcher fileNameMatcher = pattern.matcher(line);
    // The pattern's group count must equal the expected count, so result index i holds group i+1.
    if (!fileNameMatcher.matches() || fileNameMatcher.groupCount() != groupCount) {
      return null;
    }
    final String[] result = new String[groupCount];
    for (int i = 0; i < groupCount; i++) {
      result[i] = fileNameMatcher.group(i + 1);
    }
    return result;

  }
}
