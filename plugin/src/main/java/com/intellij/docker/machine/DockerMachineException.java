package com.intellij.docker.machine;

/**
 * docker-machine could not tell how to reach a machine.
 */
public class DockerMachineException extends RuntimeException {
  public DockerMachineException(String message) {
    super(message);
  }
}
