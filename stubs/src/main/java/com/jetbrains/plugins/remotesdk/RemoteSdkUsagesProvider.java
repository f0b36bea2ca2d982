// Stand-in for the IDE platform's RemoteSdkUsagesProvider: reports which remote SDKs use a server.
package com.jetbrains.plugins.remotesdk;

public abstract class RemoteSdkUsagesProvider {
}
