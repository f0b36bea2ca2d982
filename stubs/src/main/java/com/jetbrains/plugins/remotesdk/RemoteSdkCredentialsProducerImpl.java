// Stand-in for the IDE platform's RemoteSdkCredentialsProducerImpl: produces remote SDK credentials from a connection.
package com.jetbrains.plugins.remotesdk;

public class RemoteSdkCredentialsProducerImpl<T extends com.intellij.remote.RemoteSdkCredentials> implements com.intellij.remote.RemoteSdkCredentialsProducer<T> {
}
