// Stand-in for the IDE platform's RemoteSdkCredentials: the credentials and SDK properties of a
// remote interpreter.
package com.intellij.remote;

public interface RemoteSdkCredentials extends RemoteCredentials, RemoteSdkProperties {
  // The interpreter path with the connection in front, e.g. "ssh://user@host:22/usr/bin/php".
  String getFullInterpreterPath();
}
