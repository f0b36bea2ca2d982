// Stand-in for the IDE platform's WriteExternalException: settings that could not be written.
package com.intellij.openapi.util;

public class WriteExternalException extends RuntimeException {
  public WriteExternalException() {
  }

  public WriteExternalException(String message) {
    super(message);
  }

  public WriteExternalException(Throwable cause) {
    super(cause);
  }
}
