/*
 * Decides how the PHP debugger maps paths for a remote interpreter and reports what it cannot
 * resolve. It holds a path mapper built from the given mappings, which the debug process reads
 * through getPathMapper. When a remote path has no local mapping, the message it writes on the
 * tree node depends on the connection type. Deployment and SSH connections also get a hyperlink
 * that opens the deployment settings. After the user edits them, the hyperlink rebuilds the mapper
 * and reruns the reloader, so the lookup is retried with the new mappings.
 */
package com.jetbrains.php.remote.debug;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remote.RemoteCredentialsHolder;
import com.intellij.remote.VagrantBasedCredentialsHolder;
import com.intellij.remote.WebDeploymentCredentialsHolder;
import com.intellij.remote.ext.CredentialsCase;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.ui.UIUtil;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.debug.common.PhpDebugStrategy;
import com.jetbrains.php.remote.PhpRemoteSdkBundle;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;
import com.jetbrains.php.util.pathmapper.PhpRemotePathMapper;
import com.jetbrains.plugins.webDeployment.ui.config.DeploymentConfigurable;

import java.awt.event.MouseEvent;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoteSshDebugStrategy extends PhpDebugStrategy {
  private final Project myProject;
  private final String myInterpreterId;
  /**
   * Not final because the hyperlink's onClick replaces it after the user edits mappings; later
   * getPathMapper calls then return the rebuilt mapper.
   */
  @Nullable private PhpPathMapper myMapper;
  private final PhpRemoteSdkAdditionalData mySshConnectionData;

  public PhpRemoteSshDebugStrategy(@NotNull Project project,
                                   @NotNull String interpreterId,
                                   @NotNull PhpRemoteSdkAdditionalData data,
                                   @NotNull List<PathMappingSettings.PathMapping> mappings) {
    myProject = project;
    myInterpreterId = interpreterId;
    mySshConnectionData = data;
    myMapper = PhpPathMapper.create(mappings);
  }

  @Nullable
  @Override
  public PhpPathMapper getPathMapper() {
    return myMapper;
  }

  @Override
  public void onCannotFindLocalPath(@NotNull final XCompositeNode node, @NotNull final String remoteFilePath, final Runnable reloader) {
    // Exactly one case runs, chosen by the connection type. Vagrant gets a message only.
    // Deployment and SSH get a message, a trailing newline separating the text from the link, and
    // an edit-mappings hyperlink.
    mySshConnectionData.switchOnConnectionType(new CredentialsCase.Vagrant() {
      @Override
      public void process(VagrantBasedCredentialsHolder credentialsHolder) {
        node.setErrorMessage(PhpRemoteSdkBundle.message("remote.interpreter.vagrant.cannot.find.path.mapping", remoteFilePath), null);
      }
    }, new CredentialsCase.WebDeployment() {
      @Override
      public void process(WebDeploymentCredentialsHolder credentialsHolder) {
        // Presentable connection name inserted into the message, so the user sees which deployment
        // lacks a mapping for this remote path.
        String deployment = mySshConnectionData.getRemoteConnectionPresentableName();
        node.setErrorMessage(
          PhpRemoteSdkBundle.message("remote.interpreter.deployment.cannot.find.path.mapping", remoteFilePath, deployment) + "\n",
          new PhpEditDeploymentMappingsHyperlink(myProject, mySshConnectionData, reloader));
      }
    }, new CredentialsCase.Ssh() {
      @Override
      public void process(RemoteCredentialsHolder credentialsHolder) {
        node.setErrorMessage(PhpRemoteSdkBundle.message("remote.interpreter.ssh.cannot.find.path.mapping", remoteFilePath) + "\n",
                             new PhpEditDeploymentMappingsHyperlink(myProject, mySshConnectionData, reloader));
      }
    });
  }

  /**
   * Inner, not static, so onClick can assign the enclosing strategy's myMapper.
   */
  class PhpEditDeploymentMappingsHyperlink extends XDebuggerTreeNodeHyperlink {
    private final Project myProject;
    private final PhpSdkAdditionalData mySdkAdditionalData;
    private final Runnable myReloader;

    PhpEditDeploymentMappingsHyperlink(@NotNull Project project, @NotNull PhpSdkAdditionalData data, Runnable reloader) {
      super(PhpRemoteSdkBundle.message("remote.interpreter.deployment.debug.edit.path.mappings"));
      myProject = project;
      mySdkAdditionalData = data;
      myReloader = reloader;
    }

    @NotNull
    @Override
    public SimpleTextAttributes getTextAttributes() {
      //noinspection ConstantConditions
      return SimpleTextAttributes.LINK_ATTRIBUTES;
    }

    @Override
    public void onClick(MouseEvent event) {
      DeploymentConfigurable configurable = new DeploymentConfigurable(myProject);
      // When the dialog returns false, nothing is rebuilt or reloaded.
      boolean ok = PhpUiUtil.editConfigurable(myProject, configurable);
      if (ok) {
        PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
        // With no manager available the old mapper stays, but the reloader still runs.
        if (remoteInterpreterManager != null) {
          PathMappingSettings newMappings = remoteInterpreterManager.createPathMappings(myProject, mySdkAdditionalData);
          // Mappings are recomputed from the SDK data after the edit. They replace the outer
          // mapper before the reload, so the retried lookup uses them.
          myMapper = new PhpRemotePathMapper(newMappings.getPathMappings());
        }
        myReloader.run();
      }
    }
  }

  @Override
  public void onCannotFindLocalFile(@NotNull XCompositeNode node, @NotNull String remoteFilePath, @NotNull String localPath, Runnable reloader) {
    // The remote path did map, but nothing exists at the local path. Both paths appear in the
    // message and no hyperlink is attached.
    node.setErrorMessage(PhpBundle.message("debug.process.cannot.find.local.file", remoteFilePath, localPath) + "\n", null);
  }

  @Override
  public void onScriptOutsideProject(@NotNull XCompositeNode node,
                                     @NotNull String remoteFilePath,
                                     @NotNull VirtualFile localFile,
                                     @NotNull Runnable reloader) {
    // Shown as a warning with a balloon icon and regular text rather than an error, since a local
    // file was found; no hyperlink is attached.
    node.setMessage(PhpBundle.message("debug.process.script.outside.project", remoteFilePath), UIUtil.getBalloonWarningIcon(),
                    SimpleTextAttributes.REGULAR_ATTRIBUTES, null);
  }
}
