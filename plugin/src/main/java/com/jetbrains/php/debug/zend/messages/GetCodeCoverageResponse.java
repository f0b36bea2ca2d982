/*
 * Reads a coverage reply that lists line bitmasks for each script. For each script it reads a
 * path, a line count, and two bitmasks of the same derived byte length with an int between them
 * that is read and dropped. It then reads a count of executable lines. readBytes pulls each
 * bitmask in bounded chunks.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GetCodeCoverageResponse extends ZendDebugResponse {

  @NotNull
  private ScriptCodeCoverageData[] myScriptCodeCoverageDataArray;

  @Override
  public short getMessageId() {
    return 11014;
  }

  @Override
  public ZendDebugResponse deserialize(final DataInputStream in) throws IOException {
    myRequestId = in.readInt();
    final int length = in.readInt();
    if (length < 0) {
      throw new IOException("Invalid script coverage count: " + length);
    }
    final List<ScriptCodeCoverageData> scriptCoverageDatas = new ArrayList<>();
    for (int i = 0; i < length; i++) {
      final String filePath = ZendDebugUtil.readString(in);
      final int linesNumber = in.readInt();
      // The byte length is the line count divided by eight, plus one. For example, 10 lines gives
      // 1 + 1 = 2 bytes, 16 lines gives 2 + 1 = 3 bytes, and 0 lines still gives 1 byte.
      final int bytesNumber = linesNumber / 8 + 1;
      if (bytesNumber < 0) {
        throw new IOException("Invalid lines number: " + linesNumber);
      }
      final byte[] coveredLinesBitmask = readBytes(in, bytesNumber);
      // This int sits between the two bitmasks in the stream and must be consumed so the following
      // reads stay aligned; its value is not kept.
      in.readInt();
      final byte[] executableLinesBitmask = readBytes(in, bytesNumber);
      final int executableLinesNumber = in.readInt();
      scriptCoverageDatas.add(new ScriptCodeCoverageData(filePath, linesNumber, executableLinesNumber, coveredLinesBitmask,
                                                         executableLinesBitmask));
    }
    myScriptCodeCoverageDataArray = scriptCoverageDatas.toArray(new ScriptCodeCoverageData[0]);
    return this;
  }

  /**
   * Reads exactly count bytes through a scratch buffer of at most 8192 bytes, so a large count
   * does not allocate one large scratch array up front. For example, 20000 bytes are read as 8192,
   * 8192 and 3616. A count of zero returns an empty array, and readFully throws EOFException if
   * the stream ends early.
   */
  private static byte[] readBytes(final DataInputStream in, final int count) throws IOException {
    final byte[] chunk = new byte[Math.min(count, 8192)];
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
    int remaining = count;
    while (remaining > 0) {
      final int size = Math.min(remaining, chunk.length);
      in.readFully(chunk, 0, size);
      buffer.write(chunk, 0, size);
      remaining -= size;
    }
    return buffer.toByteArray();
  }

  @NotNull
  public ScriptCodeCoverageData[] getScriptCodeCoverageDataArray() {
    return myScriptCodeCoverageDataArray;
  }

  public static class ScriptCodeCoverageData {

    @NotNull
    private final String myFilePath;
    private final int myLinesNumber;
    @NotNull
    private final byte[] myCoveredLinesBitmask;
    private final int myExecutableLinesNumber;
    private final byte[] myExecutableLinesBitmask;

    public ScriptCodeCoverageData(@NotNull final String filePath,
                                  final int linesNumber,
                                  final int executableLinesNumber,
                                  @NotNull final byte[] coveredLinesBitmask,
                                  @NotNull final byte[] executableLinesBitmask) {
      myFilePath = filePath;
      myLinesNumber = linesNumber;
      myCoveredLinesBitmask = coveredLinesBitmask;
      myExecutableLinesNumber = executableLinesNumber;
      myExecutableLinesBitmask = executableLinesBitmask;
    }

    @NotNull
    public String getFilePath() {
      return myFilePath;
    }

    public int getLinesNumber() {
      return myLinesNumber;
    }

    @NotNull
    public byte[] getCoveredLinesBitmask() {
      return myCoveredLinesBitmask;
    }

    public int getExecutableLinesNumber() {
      return myExecutableLinesNumber;
    }

    public byte[] getExecutableLinesBitmask() {
      return myExecutableLinesBitmask;
    }

  }

}
