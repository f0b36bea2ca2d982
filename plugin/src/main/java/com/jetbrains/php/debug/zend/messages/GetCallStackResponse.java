/*
 * Reads a call-stack reply from the stream into a list of frames. deserialize reads the request id
 * and a frame count, then reads that many frames. Each frame reads caller and called file, line
 * and function, then a parameter count and that many name/value string pairs. Reads are strictly
 * sequential, so the field order in each deserialize must match the order on the wire.
 */
package com.jetbrains.php.debug.zend.messages;

import com.intellij.openapi.util.Pair;
import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetCallStackResponse extends ZendDebugResponse {

  /**
   * Null until deserialize runs, so getStackFrames and appendParameters both rely on deserialize
   * having been called first.
   */
  private ArrayList<StackFrame> myStackFrames;

  public static class StackFrame {
    public static class Parameter {
      private String myName;
      private String myValue;

      public Parameter deserialize(final DataInputStream in) throws IOException {
        myName = ZendDebugUtil.readString(in);
        myValue = ZendDebugUtil.readString(in);
        return this;
      }

      public String getName() {
        return myName;
      }

      public String getValue() {
        return myValue;
      }

      public Pair<String, String> getPair() {
        return new Pair<>(getName(), getValue());
      }
    }

    private String myCallerFileName;
    private int myCallerLineNumber;
    private String myCallerFunctionName;
    private String myCalledFileName;
    private int myCalledLineNumber;
    private String myCalledFunctionName;

    private List<Parameter> myParameters = new ArrayList<Parameter>();

    /**
     * Appends to myParameters instead of replacing it, so calling this twice on one frame would
     * keep both parameter sets. A count of zero or less leaves the list empty.
     */
    public StackFrame deserialize(final DataInputStream in) throws IOException {
      myCallerFileName = ZendDebugUtil.readString(in);
      myCallerLineNumber = in.readInt();
      myCallerFunctionName = ZendDebugUtil.readString(in);
      myCalledFileName = ZendDebugUtil.readString(in);
      myCalledLineNumber = in.readInt();
      myCalledFunctionName = ZendDebugUtil.readString(in);
      int paramsCount = in.readInt();

      for (int i = 0; i < paramsCount; i++) {
        myParameters.add(new Parameter().deserialize(in));
      }
      return this;
    }

    public String getCallerFileName() {
      return myCallerFileName;
    }

    public int getCallerLineNumber() {
      return myCallerLineNumber;
    }

    public String getCallerFunctionName() {
      return myCallerFunctionName;
    }

    public String getCalledFileName() {
      return myCalledFileName;
    }

    public int getCalledLineNumber() {
      return myCalledLineNumber;
    }

    public String getCalledFunctionName() {
      return myCalledFunctionName;
    }

    /**
     * Builds a fresh list of (name, value) pairs on each call, so a caller can change the returned
     * list without touching the frame's stored parameters.
     */
    public List<Pair<String, String>> getParameters() {
      List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
      for (Parameter parameter : myParameters) {
        parameters.add(parameter.getPair());
      }
      return parameters;
    }
  }

  @Override
  public short getMessageId() {
    return 1034;
  }

  @Override
  public ZendDebugResponse deserialize(final DataInputStream in) throws IOException {
    myRequestId = in.readInt();
    // The status is set to a fixed value here instead of being read from the stream.
    myStatus = 1;

    myStackFrames = new ArrayList<StackFrame>();
    int stackDepth = in.readInt();
    // A depth of zero or less is not rejected; the loop simply runs no times and the list stays
    // empty.
    for (int i = 0; i < stackDepth; i++) {
      myStackFrames.add(new StackFrame().deserialize(in));
    }
    return this;
  }

  public List<StackFrame> getStackFrames() {
    return myStackFrames;
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "depth", myStackFrames.size());
  }
}
