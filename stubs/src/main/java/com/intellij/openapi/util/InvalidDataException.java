// Stand-in for the IDE platform's InvalidDataException: stored settings that could not be read.
package com.intellij.openapi.util;

public class InvalidDataException extends RuntimeException {
  public InvalidDataException() {
  }

  public InvalidDataException(String message) {
    super(message);
  }

  public InvalidDataException(Throwable cause) {
    super(cause);
  }
}
