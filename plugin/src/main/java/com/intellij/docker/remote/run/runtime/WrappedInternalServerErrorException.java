package com.intellij.docker.remote.run.runtime;

/**
 * The engine's "internal server error" answer, carried out of the Docker calls unchecked.
 */
public class WrappedInternalServerErrorException extends RuntimeException {
  public WrappedInternalServerErrorException(String message) {
    super(message);
  }
}
