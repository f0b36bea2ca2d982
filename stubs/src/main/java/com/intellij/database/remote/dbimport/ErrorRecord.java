// Stand-in for the database plug-in's ErrorRecord: an imported line the server rejected, with the reason.
package com.intellij.database.remote.dbimport;

public final class ErrorRecord {
  public final int line;
  public final String message;

  public ErrorRecord(int line, String message) {
    this.line = line;
    this.message = message;
  }
}
