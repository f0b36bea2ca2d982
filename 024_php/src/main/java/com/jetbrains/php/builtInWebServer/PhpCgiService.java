/*
 * Runs php-cgi as the FastCGI backend for the inherited FastCgiService machinery, one instance per
 * project, obtained from the service manager. createProcessHandler looks for php-cgi in the
 * directory of the project's configured PHP interpreter, starts it bound to localhost on the given
 * port, and records the path it used. After the first successful start it subscribes once to
 * interpreter changes. When the php-cgi path it resolves no longer matches the recorded one, it
 * clears the record and resets the inherited process handler.
 */
package com.jetbrains.php.builtInWebServer;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.util.PathUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.PhpProjectWorkspaceConfiguration;
import com.jetbrains.php.config.PhpProjectWorkspaceConfigurationListener;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManager;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import icons.PhpIcons;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.fastCgi.FastCgiService;
import org.jetbrains.notification.SingletonNotificationManager;

final class PhpCgiService extends FastCgiService implements Disposable {
  private static final Logger LOG = Logger.getInstance(PhpWebServerFileHandler.class);
  /**
   * Path of the last launched php-cgi, or null before any launch or after a reset; volatile
   * because createProcessHandler writes it and the listener reads it.
   */
  private volatile String currentPhpCgiPath;
  /**
   * Ensures repeated or concurrent process creations subscribe only one listener.
   */
  private final AtomicBoolean configurationChangedListenerAdded = new AtomicBoolean();
  private final SingletonNotificationManager notification = new SingletonNotificationManager("PHP-CGI Server", NotificationType.ERROR, new NotificationListener.Adapter() {
    @Override
    protected void hyperlinkActivated(@NotNull Notification notification, @NotNull HyperlinkEvent e) {
      // The notification link opens the PHP project settings, then expires the notification.
      PhpUiUtil.editConfigurable(project, new PhpProjectConfigurable(project));
      notification.expire();
    }
  });

  @NotNull
  public static PhpCgiService getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpCgiService.class);
  }

  PhpCgiService(@NotNull Project project) {
    super(project);
  }

  private void addConfigurationChangedListener() {
    if (configurationChangedListenerAdded.compareAndSet(false, true)) {
      // Using this service as parent disposable ties the subscription's lifetime to the service.
      project.getMessageBus().connect(this).subscribe(PhpProjectWorkspaceConfiguration.TOPIC, new PhpProjectWorkspaceConfigurationListener() {
        @Override
        public void interpreterChanged() {
          // Read the volatile field once so the check and the comparison see the same value.
          String phpCgiPath = currentPhpCgiPath;
          if (phpCgiPath == null) {
            return;
          }

          // No notification manager is passed, so a broken configuration here only logs a warning;
          // a missing php-cgi (null) also counts as a change.
          File file = getPhpCgiPath(project, null);
          // Example: switching the interpreter from /usr/bin/php to /opt/php/bin/php resolves a
          // file under /opt/php/bin, which differs from the recorded /usr/bin path, so the handler
          // is reset.
          if (file == null || !file.getPath().equals(phpCgiPath)) {
            currentPhpCgiPath = null;
            processHandler.reset();
          }
        }
      });
    }
  }

  @Nullable
  @Override
  protected OSProcessHandler createProcessHandler(@NotNull Project project, int port) throws ExecutionException {
    File phpCgi = getPhpCgiPath(project, notification);
    if (phpCgi == null) {
      return null;
    }

    GeneralCommandLine commandLine = new GeneralCommandLine();
    currentPhpCgiPath = phpCgi.getPath();
    commandLine.setExePath(currentPhpCgiPath);
    // -e asks php-cgi for extended debugger/profiler information; -b makes it listen as an
    // external FastCGI server on the given address.
    commandLine.addParameter("-e");
    commandLine.addParameter("-b");
    commandLine.addParameter("localhost:" + port);
    OSProcessHandler handler = new OSProcessHandler(commandLine);
    // Subscribed only once a php-cgi path is known, since the listener does nothing while
    // currentPhpCgiPath is null.
    addConfigurationChangedListener();
    return handler;
  }

  @Nullable
  private static File getPhpCgiPath(@NotNull Project project, @Nullable SingletonNotificationManager notification) {
    PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(project);
    String interpreterName = facade.getProjectConfiguration().getInterpreterName();
    PhpInterpreter interpreter = PhpInterpretersManager.getInstance().findInterpreter(interpreterName);
    if (interpreter == null) {
      if (notification != null) {
        notification.notify(PhpBundle.message("php.interpreter.not.configured.title"),
                            PhpBundle.message("php.interpreter.not.configured"),
                            project);
      }
      LOG.warn("cannot find interpreter " + interpreterName);
      return null;
    }

    String home = interpreter.getPathToPhpExecutable();
    // php-cgi is expected beside the PHP executable: for /usr/local/bin/php the candidate is the
    // PHP_CGI file name inside /usr/local/bin.
    File phpCgi = home == null ? null : new File(PathUtil.getParentPath(home), PhpProjectConfigurationFacade.PHP_CGI);
    if (phpCgi == null || !phpCgi.exists()) {
      if (notification != null) {
        notification.notify(PhpBundle.message("php.cgi.not.found.title", PhpProjectConfigurationFacade.PHP_CGI),
                            PhpBundle.message("php.cgi.not.found"),
                            project);
      }
      LOG.warn("php-cgi not found " + interpreterName);
      return null;
    }

    return phpCgi;
  }

  @Override
  protected void configureConsole(@NotNull TextConsoleBuilder consoleBuilder) {
    consoleBuilder.filters(PhpExecutionUtil.getConsoleMessageFilters(project, PhpPathMapper.create(project)));
  }

  @NotNull
  @Override
  protected String getConsoleToolWindowId() {
    return "PHP-CGI Server";
  }

  @NotNull
  @Override
  protected Icon getConsoleToolWindowIcon() {
    return PhpIcons.Php_icon;
  }
}
