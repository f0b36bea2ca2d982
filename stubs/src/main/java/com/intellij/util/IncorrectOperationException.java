// Stand-in for the IDE platform's IncorrectOperationException: an edit of the tree that can't be done.
package com.intellij.util;

public class IncorrectOperationException extends RuntimeException {
  public IncorrectOperationException() {
  }

  public IncorrectOperationException(String message) {
    super(message);
  }
}
