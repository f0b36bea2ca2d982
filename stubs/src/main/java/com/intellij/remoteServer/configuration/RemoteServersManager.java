// Stand-in for the IDE platform's RemoteServersManager: the server accounts the user set up; none are
// set up here.
package com.intellij.remoteServer.configuration;

import com.intellij.remoteServer.ServerType;

public class RemoteServersManager {
  private static final RemoteServersManager INSTANCE = new RemoteServersManager();

  public static RemoteServersManager getInstance() {
    return INSTANCE;
  }

  /** The account of the given type with the given name, or null: no account is set up here. */
  public <C> RemoteServer<C> findByName(String name, ServerType<C> type) {
    return null;
  }
}
