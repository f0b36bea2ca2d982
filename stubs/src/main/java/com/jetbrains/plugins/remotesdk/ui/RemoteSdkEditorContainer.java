// Stand-in for the remote SDK plugin's RemoteSdkEditorContainer: what holds a remote SDK editor and
// checks the deployment server it picks.
package com.jetbrains.plugins.remotesdk.ui;

import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import javax.swing.event.ChangeListener;

public interface RemoteSdkEditorContainer {
  String validate(WebServerConfig config);

  void setIsProjectLevel();

  void addListener(ChangeListener changeListener);

  default void updateSize() {
  }
}
