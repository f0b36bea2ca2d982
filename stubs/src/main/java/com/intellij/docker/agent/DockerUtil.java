// Stand-in for the Docker client (agent) that talks to the Docker engine: reading the engine's container
// status text ("Up 2 minutes", "Exited (0) 3 hours ago", "Created", "Restarting ...").
package com.intellij.docker.agent;

public final class DockerUtil {
  private DockerUtil() {
  }

  public static boolean isStartedStatus(String status) {
    return status != null && status.startsWith("Up");
  }

  public static boolean isStoppedStatus(String status) {
    return status != null && status.startsWith("Exited");
  }
}
