// Stand-in for the IDE platform's CloudAgentLoggingHandler: where a server agent writes log lines.
package com.intellij.remoteServer.agent.util;

public interface CloudAgentLoggingHandler {
  void println(String message);
}
