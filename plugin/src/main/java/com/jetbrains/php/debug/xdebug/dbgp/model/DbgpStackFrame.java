package com.jetbrains.php.debug.xdebug.dbgp.model;

import org.jetbrains.annotations.NotNull;

/**
 * One frame of a stack_get response: its depth (0 for the innermost), the file URL the engine
 * reports, the line (0-based) and the function.
 */
public class DbgpStackFrame {
  private final int myDepth;
  private final String myRemoteFileUrl;
  private final int myLine;
  private final String myFunctionName;

  public DbgpStackFrame(int depth, @NotNull String remoteFileUrl, int line, String functionName) {
    myDepth = depth;
    myRemoteFileUrl = remoteFileUrl;
    myLine = line;
    myFunctionName = functionName;
  }

  public int getDepth() {
    return myDepth;
  }

  public @NotNull String getRemoteFileUrl() {
    return myRemoteFileUrl;
  }

  public int getLine() {
    return myLine;
  }

  public String getFunctionName() {
    return myFunctionName;
  }
}
