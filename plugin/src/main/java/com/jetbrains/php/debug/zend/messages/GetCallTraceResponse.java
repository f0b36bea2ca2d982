/*
 * Reads a call-trace reply made of the request id, an event count, and five ints per event. Each
 * group of five is wrapped in an immutable CallTraceEvent, and the events are exposed as an array.
 */
package com.jetbrains.php.debug.zend.messages;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GetCallTraceResponse extends ZendDebugResponse {

  @NotNull
  private CallTraceEvent[] myCallTraceEvents;

  @Override
  public short getMessageId() {
    return 11013;
  }

  @Override
  public ZendDebugResponse deserialize(final DataInputStream in) throws IOException {
    myRequestId = in.readInt();
    final int length = in.readInt();
    // A negative count is reported as a malformed stream instead of quietly giving an empty array;
    // a count of zero does give an empty array.
    if (length < 0) {
      throw new IOException("Invalid call trace events count: " + length);
    }
    final List<CallTraceEvent> events = new ArrayList<>();
    for (int i = 0; i < length; i++) {
      // Java evaluates arguments left to right, so the five reads fill type, line, function id and
      // the two timestamp parts in wire order. Reordering the constructor parameters would shift
      // every field.
      events.add(new CallTraceEvent(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt()));
    }
    myCallTraceEvents = events.toArray(new CallTraceEvent[0]);
    return this;
  }

  @NotNull
  public CallTraceEvent[] getCallTraceEvents() {
    return myCallTraceEvents;
  }

  public static class CallTraceEvent {

    private final int myType;
    private final int myLine;
    private final int myFunctionId;
    private final int myTimestampS;
    private final int myTimestampM;

    public CallTraceEvent(final int type, final int line, final int functionId, final int timestampS, final int timestampM) {
      myType = type;
      myLine = line;
      myFunctionId = functionId;
      myTimestampS = timestampS;
      myTimestampM = timestampM;
    }

    public int getType() {
      return myType;
    }

    public int getLine() {
      return myLine;
    }

    public int getFunctionId() {
      return myFunctionId;
    }

    public int getTimestampS() {
      return myTimestampS;
    }

    public int getTimestampM() {
      return myTimestampM;
    }

  }

}
