/*
 * Holds one call-stack frame: a fixed level and function name, plus a file URL and line that
 * updatePath replaces together, so the frame can be moved to a new location without being rebuilt.
 */
package com.jetbrains.php.debug.phpdbg.debugger;

import org.jetbrains.annotations.NotNull;

public class PhpdbgFrame {
  private final int level;
  private final String functionName;
  private String remoteFileUrl;
  private int line;

  public PhpdbgFrame(int level, String remoteFileUrl, int line, String functionName) {
    this.level = level;
    this.remoteFileUrl = remoteFileUrl;
    this.line = line;
    this.functionName = functionName;
  }

  public int getLevel() {
    return level;
  }

  public String getFunctionName() {
    return functionName;
  }

  public String getRemoteFileUrl() {
    return remoteFileUrl;
  }

  public int getLine() {
    return line;
  }

  /**
   * Both location values are set together, so the URL and line always describe the same point.
   */
  public void updatePath(@NotNull String remoteFileUrl, int line) {
    this.remoteFileUrl = remoteFileUrl;
    this.line = line;
  }
}
