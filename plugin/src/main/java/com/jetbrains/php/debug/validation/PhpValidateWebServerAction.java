/*
 * Menu action that opens the web server validation dialog for the current project. A server
 * producer can be given; the start URL built from the server's host and port fills the dialog, and
 * without a server the dialog gets no URL.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Producer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.servers.PhpServer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpValidateWebServerAction extends AnAction {
  /**
   * Default producer that supplies no server, so the dialog opens with no URL.
   */
  private static final Producer<PhpServer> NULL_SERVER_PRODUCER = () -> null;
  @NotNull private Producer<PhpServer> myServerProducer = NULL_SERVER_PRODUCER;

  public PhpValidateWebServerAction() {
    this(NULL_SERVER_PRODUCER);
  }

  /**
   * A null producer keeps the default that returns no server.
   */
  public PhpValidateWebServerAction(@Nullable final Producer<PhpServer> serverProducer) {
    super(PhpBundle.message("php.web.server.validation.action.text"));

    if (serverProducer != null) {
      myServerProducer = serverProducer;
    }
  }

  @Override
  public void update(AnActionEvent e) {
    e.getPresentation().setEnabled(e.getProject() != null);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    final Project project = e.getProject();
    // Does nothing for a project that is missing or already disposed.
    if (project == null || project.isDisposed()) {
      return;
    }
    final PhpServer server = myServerProducer.produce();
    final String url = server == null ? null : getStartUrl(server);
    final PhpWebServerValidationDialog dialog = new PhpWebServerValidationDialog(project, url);
    dialog.show();
  }

  @Nullable
  public static String getStartUrl(@NotNull final PhpServer server) {
    final String host = server.getHost();
    if (StringUtil.isEmpty(host)) return null;
    final String url = host + ":" + server.getPort();
    return StringUtil.startsWith(host, "http") ? url : "http://" + url;
  }
}
