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
  // The driver reads the frame's parts as plain fields as well.
  public final int level;
  public final @NotNull String remoteFileUrl;
  public final int line;
  public final String functionName;

  public DbgpStackFrame(int depth, @NotNull String remoteFileUrl, int line, String functionName) {
    myDepth = depth;
    myRemoteFileUrl = remoteFileUrl;
    myLine = line;
    myFunctionName = functionName;
    this.level = depth;
    this.remoteFileUrl = remoteFileUrl;
    this.line = line;
    this.functionName = functionName;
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
