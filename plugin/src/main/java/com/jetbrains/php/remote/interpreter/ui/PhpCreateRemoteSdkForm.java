package com.jetbrains.php.remote.interpreter.ui;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.plugins.remotesdk.ui.CreateRemoteSdkForm;
import com.jetbrains.plugins.remotesdk.ui.RemoteSdkEditorContainer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The connection part of a remote PHP interpreter's settings: how the host is reached, and the
 * interpreter and helpers paths there.
 */
public class PhpCreateRemoteSdkForm extends CreateRemoteSdkForm<PhpRemoteSdkAdditionalData> {
  public PhpCreateRemoteSdkForm(@Nullable Project project, @Nullable RemoteSdkEditorContainer parentContainer) {
    super(project, parentContainer);
  }

  /**
   * The form of the "create remote interpreter" dialog, which checks deployment servers itself.
   */
  public PhpCreateRemoteSdkForm(@NotNull PhpCreateRemoteInterpreterDialog dialog) {
    this(dialog.getProject(), null);
  }

  @Override
  protected PhpRemoteSdkAdditionalData createSdkDataInner() {
    PhpRemoteSdkAdditionalData data = new PhpRemoteSdkAdditionalData(getInterpreterPath());
    data.setHelpersPath(getHelpersPath());
    saveRemoteSdkData(data);
    return data;
  }
}
