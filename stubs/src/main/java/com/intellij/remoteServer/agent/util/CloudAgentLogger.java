// Stand-in for the IDE platform's CloudAgentLogger: where a server agent writes debug output.
package com.intellij.remoteServer.agent.util;

public interface CloudAgentLogger {
  void debugEx(Exception exception);

  void debug(String message);
}
