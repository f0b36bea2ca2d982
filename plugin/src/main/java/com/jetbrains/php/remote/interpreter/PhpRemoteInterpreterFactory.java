package com.jetbrains.php.remote.interpreter;

import com.jetbrains.plugins.remotesdk.RemoteSdkFactoryImpl;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the additional data of a new remote PHP interpreter for the "create remote interpreter"
 * dialog.
 */
public class PhpRemoteInterpreterFactory extends RemoteSdkFactoryImpl<PhpRemoteSdkAdditionalData> {
  @NotNull
  @Override
  public PhpRemoteSdkAdditionalData createSdkData(@NotNull String interpreterPath) {
    return new PhpRemoteSdkAdditionalData(interpreterPath);
  }

  @NotNull
  @Override
  public String getDefaultUnfinishedName() {
    return "Remote PHP";
  }
}
