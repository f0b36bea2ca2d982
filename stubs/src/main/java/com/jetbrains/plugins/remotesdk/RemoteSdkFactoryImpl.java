// Stand-in for the remote SDK plugin's RemoteSdkFactoryImpl: makes the data of new remote SDKs.
package com.jetbrains.plugins.remotesdk;

public abstract class RemoteSdkFactoryImpl<T> {
  public abstract T createSdkData(String interpreterPath);

  public abstract String getDefaultUnfinishedName();
}
