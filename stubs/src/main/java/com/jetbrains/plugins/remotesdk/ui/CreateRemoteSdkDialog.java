// Stand-in for the remote SDK plugin's CreateRemoteSdkDialog: the dialog that creates a remote SDK.
// Nothing is shown here.
package com.jetbrains.plugins.remotesdk.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.plugins.remotesdk.RemoteSdkFactoryImpl;

import java.util.Collection;

import javax.swing.JComponent;

public abstract class CreateRemoteSdkDialog<T> extends DialogWrapper {
  protected final Project myProject;
  protected final Collection<?> myExistingSdks;

  protected CreateRemoteSdkDialog(Project project, Collection<?> existingSdks) {
    super(project, true);
    myProject = project;
    myExistingSdks = existingSdks;
  }

  // The SDK the dialog made; none, as nothing is shown here.
  public com.intellij.openapi.projectRoots.Sdk getSdk() {
    return null;
  }

  public Project getProject() {
    return myProject;
  }

  protected abstract RemoteSdkFactoryImpl<T> createRemoteSdkFactory();

  public abstract JComponent createRemoteSdkForm();

  protected abstract String getDefaultHelpersPath();

  protected abstract boolean isModified(T oldData, T newData);

  @Override
  protected JComponent createCenterPanel() {
    return createRemoteSdkForm();
  }
}
