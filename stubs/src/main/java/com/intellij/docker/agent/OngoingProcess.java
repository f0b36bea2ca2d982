// Stand-in for the Docker client (agent) that talks to the Docker engine: a long engine call, such as a
// push or pull, that can be cancelled.
package com.intellij.docker.agent;

public interface OngoingProcess {
  void cancel();
}
