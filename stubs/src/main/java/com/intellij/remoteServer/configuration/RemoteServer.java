// Stand-in for the IDE platform's RemoteServer: a named server account with its configuration.
package com.intellij.remoteServer.configuration;

public interface RemoteServer<C> {
  String getName();

  C getConfiguration();
}
