// Stand-in for the IDE platform's IndexNotReadyException: thrown when an index is used while it is being built.
package com.intellij.openapi.project;

public class IndexNotReadyException extends RuntimeException {
  public IndexNotReadyException() {
  }

  public IndexNotReadyException(String message) {
    super(message);
  }
}
