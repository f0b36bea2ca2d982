package com.intellij.docker.remote.run.runtime;

/**
 * The engine's "not found" answer (an image or container that is not there), carried out of the
 * Docker calls unchecked.
 */
public class WrappedNotFoundException extends RuntimeException {
  public WrappedNotFoundException(String message) {
    super(message);
  }
}
