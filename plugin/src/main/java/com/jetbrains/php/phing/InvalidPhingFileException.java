package com.jetbrains.php.phing;

/**
 * Thrown for a file that cannot be added as a Phing build file.
 */
public class InvalidPhingFileException extends Exception {
  public InvalidPhingFileException(String message) {
    super(message);
  }
}
