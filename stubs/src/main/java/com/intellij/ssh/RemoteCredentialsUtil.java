// Stand-in for the IDE platform's RemoteCredentialsUtil: SSH connections and processes from credentials.
package com.intellij.ssh;

public final class RemoteCredentialsUtil {
}
