// Stand-in for the IDE platform's RemoteSdkSessionUtil: checks remote SDK sessions.
package com.jetbrains.plugins.remotesdk;

public final class RemoteSdkSessionUtil {
}
