// Stand-in for the IDE platform's RemoteSdkUtil: runs commands and tests connections of remote SDKs.
package com.jetbrains.plugins.remotesdk;

public final class RemoteSdkUtil {
}
