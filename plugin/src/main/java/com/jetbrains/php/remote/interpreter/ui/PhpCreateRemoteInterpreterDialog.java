/*
 * Configures a PHP remote interpreter in a dialog built on the generic remote SDK dialog. It
 * supplies the PHP-specific pieces: the interpreter factory, the SDK form, a default helpers path
 * and a help id. The constructor sets the title before calling init(). isModified decides whether
 * edited data differs from the original.
 */
package com.jetbrains.php.remote.interpreter.ui;

import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.remote.PhpRemoteSdkBundle;
import com.jetbrains.php.remote.interpreter.PhpRemoteInterpreterFactory;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.plugins.remotesdk.RemoteSdkFactoryImpl;
import com.jetbrains.plugins.remotesdk.ui.CreateRemoteSdkDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCreateRemoteInterpreterDialog extends CreateRemoteSdkDialog<PhpRemoteSdkAdditionalData> {
  /**
   * Value returned by getDefaultHelpersPath when no other helpers path is given.
   */
  private static final String DEFAULT_PHPSTORM_HELPERS_PATH_ON_DOCKER = "/opt/.phpstorm_helpers";

  public PhpCreateRemoteInterpreterDialog(@Nullable Project project) {
    super(project, ContainerUtil.emptyList());
    initDialog();
  }

  @NotNull
  @Override
  protected RemoteSdkFactoryImpl<PhpRemoteSdkAdditionalData> createRemoteSdkFactory() {
    return new PhpRemoteInterpreterFactory();
  }

  private void initDialog() {
    setTitle(PhpRemoteSdkBundle.message("remote.interpreter.configure.title"));

    init();
  }

  @Override
  @NotNull
  public PhpCreateRemoteSdkForm createRemoteSdkForm() {
    return new PhpCreateRemoteSdkForm(this);
  }

  @Override
  @NotNull
  protected String getDefaultHelpersPath() {
    return DEFAULT_PHPSTORM_HELPERS_PATH_ON_DOCKER;
  }

  @Override
  protected boolean isModified(@NotNull PhpRemoteSdkAdditionalData oldData, @NotNull PhpRemoteSdkAdditionalData newData) {
    // Reports a change when any one of three things differs: the interpreter path, the helpers
    // path or the connection. For example, editing only the helpers path away from
    // /opt/.phpstorm_helpers counts as modified. Calling equals on the old getters requires both
    // paths to be non-null in oldData.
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
