/*
 * Dialog for creating a remote PHP interpreter. It plugs the PHP factory and form into the generic
 * remote SDK dialog, sets the title and help topic, and decides whether edited interpreter data
 * differs from the stored data.
 */
package com.jetbrains.php.remote.interpreter.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.remote.interpreter.PhpRemoteInterpreterFactory;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.plugins.remotesdk.RemoteSdkFactoryImpl;
import com.jetbrains.plugins.remotesdk.ui.CreateRemoteSdkDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCreateRemoteInterpreterDialog extends CreateRemoteSdkDialog<PhpRemoteSdkAdditionalData> {

  public PhpCreateRemoteInterpreterDialog(@Nullable final Project project) {
    // The base dialog gets an empty list. initDialog() runs after the base constructor, so the
    // title is set before init() builds the dialog content.
    super(project, ContainerUtil.emptyList());
    initDialog();
  }

  @NotNull
  @Override
  protected RemoteSdkFactoryImpl<PhpRemoteSdkAdditionalData> createRemoteSdkFactory() {
    return new PhpRemoteInterpreterFactory();
  }

  private void initDialog() {
    setTitle(PhpBundle.message("remote.interpreter.configure.title"));
    init();
  }

  @NotNull
  @Override
  public PhpCreateRemoteSdkForm createRemoteSdkForm() {
    return new PhpCreateRemoteSdkForm(this);
  }

  @Override
  protected void initSdk(@NotNull Sdk sdk) {
    // The new SDK is set up by the dialog's SDK factory, which receives the project (possibly
    // null) and the content pane.
    getSdkFactory().initSdk(sdk, myProject, getContentPane());
  }

  @Override
  protected boolean isModified(@NotNull PhpRemoteSdkAdditionalData oldData, @NotNull PhpRemoteSdkAdditionalData newData) {
    // Any one difference counts as a change. For example, identical interpreter and helpers paths
    // on a different connection still report modified.
    return !oldData.getInterpreterPath().equals(newData.getInterpreterPath()) ||
           !oldData.getHelpersPath().equals(newData.getHelpersPath()) ||
           !oldData.connectionEquals(newData);
  }

  @Nullable
  @Override
  protected String getHelpId() {
    return "php.configure.remote.interpreter";
  }
}
