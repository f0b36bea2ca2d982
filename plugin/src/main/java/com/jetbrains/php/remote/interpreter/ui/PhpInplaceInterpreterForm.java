package com.jetbrains.php.remote.interpreter.ui;

import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteSdkException;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;

import javax.swing.JComponent;
import java.util.List;

/**
 * The part of the remote interpreter settings that edits the connection, shown inside
 * {@link PhpRemoteInterpreterComponent}.
 */
public interface PhpInplaceInterpreterForm {
  void init(PhpRemoteSdkAdditionalData data);

  List<JComponent> getAllComponents();

  PhpRemoteSdkAdditionalData createSdkData() throws RemoteSdkException;

  ValidationInfo validateRemoteInterpreter();

  boolean isConnectionTypeSupported(CredentialsType type);

  void setEnabled(boolean enabled);

  void disposeUI();
}
