// Stand-in for the IDE platform's RemoteSdkFactoryImpl: makes the data of new remote SDKs.
package com.jetbrains.plugins.remotesdk;

public abstract class RemoteSdkFactoryImpl<T> {
}
