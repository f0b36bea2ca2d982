package com.jetbrains.php.debug.xdebug.dbgp.model;

import org.jetbrains.annotations.NotNull;

/**
 * One frame of a stack_get response: its depth (0 for the innermost), the file URL the engine
 * reports, the line (0-based) and the function.
 */
public class DbgpStackFrame {
  private final int myDepth;
  /** Read as fields by the step-filter code. */
  public final String remoteFileUrl;
  private final int myLine;
  public final String functionName;
  // The driver reads the depth and line as plain fields as well.
  public final int level;
  public final int line;

  public DbgpStackFrame(int depth, @NotNull String remoteFileUrl, int line, String functionName) {
    myDepth = depth;
    this.remoteFileUrl = remoteFileUrl;
    myLine = line;
    this.functionName = functionName;
    this.level = depth;
    this.line = line;
  }

  public int getDepth() {
    return myDepth;
  }

  public @NotNull String getRemoteFileUrl() {
    return remoteFileUrl;
  }

  public int getLine() {
    return myLine;
  }

  public String getFunctionName() {
    return functionName;
  }
}
