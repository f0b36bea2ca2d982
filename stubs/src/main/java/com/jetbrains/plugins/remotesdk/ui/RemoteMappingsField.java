// Stand-in for the remote SDK plugin's RemoteMappingsField: a field that shows the path mappings of
// an SDK; nothing is drawn here.
package com.jetbrains.plugins.remotesdk.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.util.Consumer;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class RemoteMappingsField {
  private final JPanel myField = new JPanel();

  public RemoteMappingsField(Project project, String prefix, Consumer<String> errorHandler, Disposable parent) {
  }

  public JComponent getField() {
    return myField;
  }

  public void clearAndShowDisabled(String tooltip, Object value) {
    myField.setEnabled(false);
    myField.setToolTipText(tooltip);
  }

  public void updateServerId(String serverId, RemoteSdkAdditionalData data) {
  }
}
