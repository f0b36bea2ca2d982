// Stand-in for the IDE platform's CloudRemoteApplication: an application that a server agent lists.
package com.intellij.remoteServer.agent.util;

public interface CloudRemoteApplication {
  String getName();
}
