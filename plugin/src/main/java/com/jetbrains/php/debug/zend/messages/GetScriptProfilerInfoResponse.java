/*
 * Reads per-function profiler data for one script: the request id, a path and a function count.
 * For each function it then reads a name string followed by seven ints. These are stored in
 * immutable FunctionInfo objects and returned as an array.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GetScriptProfilerInfoResponse extends ZendDebugResponse {

  @NotNull
  private FunctionInfo[] myFunctionInfos;
  @NotNull
  private String myPath;

  @Override
  public short getMessageId() {
    return 11012;
  }

  @Override
  public ZendDebugResponse deserialize(final DataInputStream in) throws IOException {
    myRequestId = in.readInt();
    myPath = ZendDebugUtil.readString(in);
    final int length = in.readInt();
    // A negative count is reported as a malformed stream instead of being treated as empty.
    if (length < 0) {
      throw new IOException("Invalid function infos count: " + length);
    }
    final List<FunctionInfo> functionInfos = new ArrayList<>();
    for (int i = 0; i < length; i++) {
      // Arguments are evaluated left to right, so the name is read first. The seven ints then fill
      // line, id, own time S and M, total time S and M, and calls, in that order. The
      // constructor's parameter order therefore defines the wire layout.
      functionInfos.add(
        new FunctionInfo(ZendDebugUtil.readString(in), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                         in.readInt()));
    }
    myFunctionInfos = functionInfos.toArray(new FunctionInfo[0]);
    return this;
  }

  @NotNull
  public String getPath() {
    return myPath;
  }

  @NotNull
  public FunctionInfo[] getFunctionInfos() {
    return myFunctionInfos;
  }


  /**
   * Own and total times are kept as separate S and M parts exactly as read, with no conversion or
   * combination.
   */
  public static class FunctionInfo {

    @NotNull
    private final String myName;
    private final int myLine;
    private final int myId;
    private final int myOwnTimeS;
    private final int myOwnTimeM;
    private final int myTotalTimeS;
    private final int myTotalTimeM;
    private final int myCalls;

    public FunctionInfo(@NotNull final String name,
                        final int line,
                        final int id,
                        final int ownTimeS,
                        final int ownTimeM,
                        final int totalTimeS,
                        final int totalTimeM,
                        final int calls) {
      myName = name;
      myLine = line;
      myId = id;
      myOwnTimeS = ownTimeS;
      myOwnTimeM = ownTimeM;
      myTotalTimeS = totalTimeS;
      myTotalTimeM = totalTimeM;
      myCalls = calls;
    }

    @NotNull
    public String getName() {
      return myName;
    }

    public int getLine() {
      return myLine;
    }

    public int getId() {
      return myId;
    }

    public int getOwnTimeS() {
      return myOwnTimeS;
    }

    public int getOwnTimeM() {
      return myOwnTimeM;
    }

    public int getTotalTimeS() {
      return myTotalTimeS;
    }

    public int getTotalTimeM() {
      return myTotalTimeM;
    }

    public int getCalls() {
      return myCalls;
    }

  }

}
