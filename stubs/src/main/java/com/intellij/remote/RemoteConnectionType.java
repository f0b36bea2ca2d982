// Stand-in for the IDE platform's RemoteConnectionType: how a tool picks its connection (the
// project's interpreter, or a named remote SDK).
package com.intellij.remote;

public enum RemoteConnectionType {
  DEFAULT_SDK, REMOTE_SDK
}
