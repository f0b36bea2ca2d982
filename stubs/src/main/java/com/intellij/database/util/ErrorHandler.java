// Stand-in for the database plug-in's ErrorHandler: collects the errors of a run and sums them up.
package com.intellij.database.util;

import java.util.ArrayList;
import java.util.List;

public class ErrorHandler {
  private final List<String> myErrors = new ArrayList<>();

  public synchronized void addError(String message, Throwable error) {
    myErrors.add(message != null ? message : String.valueOf(error));
  }

  public synchronized boolean hasErrors() {
    return !myErrors.isEmpty();
  }

  public synchronized String getSummary() {
    return String.join("\n", myErrors);
  }
}
