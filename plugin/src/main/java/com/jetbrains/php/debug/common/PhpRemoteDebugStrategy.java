/*
 * Supplies the PHP debug process with behaviour tied to a server configured by name in the
 * project. Each path mapper is built from that server as it is looked up at call time, and
 * resolution failures are reported on debugger tree nodes with links for editing servers or path
 * mappings. A breakpoint whose file has no remote path gets an extra popup action that opens the
 * mapping dialog. Project configuration changes are forwarded to the debug process as path-mapping
 * changes.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ui.UIUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.ui.PhpMappingAdvancedResolveDialog;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoteDebugStrategy extends PhpDebugStrategy {

  private final Project myProject;
  /**
   * Only the name is kept, so a server added or edited after construction is picked up by later
   * getServer calls.
   */
  private final String myServerName;

  public PhpRemoteDebugStrategy(@NotNull final Project project, @NotNull final String serverName) {
    myProject = project;
    myServerName = serverName;
  }

  @Override
  public PhpPathMapper getPathMapper() {
    // A fresh mapper is built on each call from the current server settings; null when no server
    // has this name.
    PhpServer server = getServer();
    if (server != null) {
      return PhpPathMapper.create(server);
    }
    return null;
  }

  @Nullable
  public final PhpServer getServer() {
    return PhpProjectConfigurationFacade.getInstance(myProject).findServer(myServerName);
  }

  @Override
  public void onCannotFindPathMapper(@NotNull XCompositeNode node, @NotNull final Runnable reloader) {
    // The unresolved server name is shown in the message, and the reloader is handed to the link
    // that opens server settings.
    node.setErrorMessage(PhpBundle.message("debug.process.cannot.find.server.name", myServerName) + "\n",
                         new PhpEditServersHyperlink(myProject, reloader));
  }

  @Override
  public void onCannotFindLocalPath(@NotNull XCompositeNode node, @NotNull final String remoteFilePath, final Runnable reloader) {
    node.setErrorMessage(PhpBundle.message("debug.process.cannot.find.path.mapping", remoteFilePath) + "\n",
                         new PhpEditMappingsHyperlink(myProject, myServerName, remoteFilePath, reloader));
  }

  @Override
  public void onCannotFindLocalFile(@NotNull XCompositeNode node, @NotNull final String remoteFilePath,
                                    @NotNull final String localPath, final Runnable reloader) {
    node.setErrorMessage(PhpBundle.message("debug.process.cannot.find.local.file", remoteFilePath, localPath) + "\n",
                         new PhpEditMappingsHyperlink(myProject, myServerName, remoteFilePath, reloader));
  }

  @Override
  public void onScriptOutsideProject(@NotNull XCompositeNode node, @NotNull final String remoteFilePath, @NotNull final VirtualFile localFile,
                                     @NotNull final Runnable reloader) {
    // A warning rather than an error, because the remote file did resolve to a local file that
    // simply lies outside the project.
    node.setMessage(PhpBundle.message("debug.process.script.outside.project", remoteFilePath),
                    UIUtil.getBalloonWarningIcon(), SimpleTextAttributes.REGULAR_ATTRIBUTES,
                    new PhpEditMappingsHyperlink(myProject, myServerName, remoteFilePath, reloader));
  }

  @Override
  public List<? extends AnAction> getAdditionalBreakpointPopupMenuActions(@NotNull final XLineBreakpoint<XBreakpointProperties> breakpoint) {
    XSourcePosition sourcePosition = breakpoint.getSourcePosition();
    if (sourcePosition != null) {
      PhpPathMapper pathMapper = getPathMapper();
      if (pathMapper != null) {
        String remoteFilePath = pathMapper.getRemoteFilePath(sourcePosition.getFile());
        // The action is offered only for a file the current mapping cannot translate; every other
        // case falls back to the superclass actions.
        if (remoteFilePath == null) {
          return Collections.singletonList(new MyEditPathMappingsAction(sourcePosition.getFile()));
        }
      }
    }
    return super.getAdditionalBreakpointPopupMenuActions(breakpoint);
  }

  @Override
  public void registerPathMappingsChangedCallback(@NotNull final PhpDebugProcess.PathMappingsChangedCallback callback) {
    // Connecting with this as parent disposable ends the subscription when the strategy is
    // disposed; every configuration state change fires the callback, not just mapping edits.
    myProject.getMessageBus().connect(this).subscribe(PhpProjectConfigurationFacade.StateChangedListener.TOPIC,
      new PhpProjectConfigurationFacade.StateChangedListener() {
        @Override
        public void stateChanged() {
          callback.pathMappingsChanged();
        }
      });
  }

  private class MyEditPathMappingsAction extends AnAction {
    @NotNull
    private final VirtualFile myLocalFile;

    private MyEditPathMappingsAction(@NotNull final VirtualFile localFile) {
      super(PhpBundle.message("debug.edit.path.mappings"));
      myLocalFile = localFile;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      // The server is looked up again at click time, and the click does nothing if the server no
      // longer exists.
      PhpServer server = getServer();
      if (server != null) {
        PhpUiUtil.show(new PhpMappingAdvancedResolveDialog(myProject, myLocalFile.getPath(), "", server, false));
      }
    }
  }
}
