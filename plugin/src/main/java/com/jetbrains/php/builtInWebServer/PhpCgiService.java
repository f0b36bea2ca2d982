/*
 * Runs php-cgi as the FastCGI back end of the built-in web server for one project.
 * createProcessHandler looks for php-cgi in the directory of the project interpreter's executable.
 * It starts the program bound to a loopback port, records its path and registers a configuration
 * listener once. When the interpreter setting later points to a different or missing php-cgi, the
 * listener forgets the path and resets the process handler, so a new process is started next time.
 * Lookup failures log a warning and, when launching, show a single error notification whose link
 * opens the PHP project settings.
 */
package com.jetbrains.php.builtInWebServer;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.PathUtil;
import com.intellij.util.net.NetUtils;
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

final class PhpCgiService extends FastCgiService {
  private static final NotificationGroup NOTIFICATION_GROUP =
    new NotificationGroup("PHP-CGI Server", NotificationDisplayType.STICKY_BALLOON, true);

  /**
   * Path of the php-cgi that was last launched, or null when none is running or it was
   * invalidated. It is volatile so the listener sees the value written by createProcessHandler.
   */
  private volatile String currentPhpCgiPath;
  private final AtomicBoolean configurationChangedListenerAdded = new AtomicBoolean();

  private final SingletonNotificationManager notification =
    new SingletonNotificationManager(NOTIFICATION_GROUP, NotificationType.ERROR, new NotificationListener.Adapter() {
      @Override
      protected void hyperlinkActivated(@NotNull Notification notification, @NotNull HyperlinkEvent e) {
        // The hyperlink opens the PHP project settings and then expires the balloon.
        PhpUiUtil.editConfigurable(project, new PhpProjectConfigurable(project));
        notification.expire();
      }
    });

  PhpCgiService(@NotNull Project project) {
    super(project);
  }

  public static @NotNull PhpCgiService getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpCgiService.class);
  }

  private void addConfigurationChangedListener() {
    // compareAndSet lets only the first caller subscribe, even if several calls race, so the
    // listener is registered at most once. The connection is tied to this service's lifetime.
    if (!configurationChangedListenerAdded.compareAndSet(false, true)) {
      return;
    }

    project.getMessageBus()
      .connect(this)
      .subscribe(PhpProjectWorkspaceConfiguration.TOPIC,
               new PhpProjectWorkspaceConfigurationListener() {
                 @Override
                 public void interpreterChanged() {
                   // A null path means no php-cgi process is known, so there is nothing to
                   // invalidate.
                   String phpCgiPath = currentPhpCgiPath;
                   if (phpCgiPath == null) {
                     return;
                   }

                   // Null is passed as the notification manager, so a settings change alone never
                   // pops up an error balloon.
                   File file = getPhpCgiPath(project, null);
                   // The process is reset only when php-cgi is missing now or its path differs
                   // from the running one; choosing an interpreter with the same php-cgi keeps the
                   // process alive.
                   if (file == null || !file.getPath().equals(phpCgiPath)) {
                     currentPhpCgiPath = null;
                     processHandler.reset();
                   }
                 }
               });
  }

  @Nullable
  @Override
  protected OSProcessHandler createProcessHandler(@NotNull Project project, int port) throws ExecutionException {
    // On failure the user has already been notified, and returning null produces no handler.
    File phpCgi = getPhpCgiPath(project, notification);
    if (phpCgi == null) {
      return null;
    }

    GeneralCommandLine commandLine = new GeneralCommandLine();
    currentPhpCgiPath = phpCgi.getPath();
    commandLine.setExePath(phpCgi.getPath());
    commandLine.addParameter("-e");
    commandLine.addParameter("-b");
    commandLine.addParameter(NetUtils.getLoopbackAddress().getHostAddress() + ':' + port);
    OSProcessHandler handler = new OSProcessHandler(commandLine);

    addConfigurationChangedListener();

    return handler;
  }

  /**
   * Returns null, logs a warning and notifies when a manager is given, in three cases: the
   * configured interpreter is unknown, it is remote, or php-cgi is not found next to its
   * executable.
   */
  private static @Nullable File getPhpCgiPath(@NotNull Project project, @Nullable SingletonNotificationManager notification) {
    String interpreterName = PhpProjectConfigurationFacade.getInstance(project).getProjectConfiguration().getInterpreterName();
    PhpInterpreter interpreter = PhpInterpretersManager.getInstance().findInterpreter(interpreterName);
    if (interpreter == null) {
      if (notification != null) {
        notification.notify(PhpBundle.message("php.interpreter.not.configured.title"), PhpBundle.message("php.interpreter.not.configured"), project);
      }
      LOG.warn("cannot find interpreter " + interpreterName);
      return null;
    }
    else if (interpreter.isRemote()) {
      if (notification != null) {
        notification.notify(PhpBundle.message("php.interpreter.is.remote.title"), PhpBundle.message("php.interpreter.is.remote.message"), project);
      }
      LOG.warn("built-in web server does not support remote interpreters: " + interpreterName);
      return null;
    }

    String home = interpreter.getPathToPhpExecutable();
    // php-cgi is expected in the same directory as the interpreter's PHP executable, under the
    // name PhpProjectConfigurationFacade.PHP_CGI.
    File phpCgi = home == null ? null : new File(PathUtil.getParentPath(home), PhpProjectConfigurationFacade.PHP_CGI);
    if (phpCgi == null || !phpCgi.exists()) {
      if (notification != null) {
        notification.notify(PhpBundle.message("php.cgi.not.found.title", PhpProjectConfigurationFacade.PHP_CGI), PhpBundle.message("php.cgi.not.found"), project);
      }
      LOG.warn("php-cgi not found " + interpreterName);
      return null;
    }
    return phpCgi;
  }

  @Override
  protected void configureConsole(@NotNull TextConsoleBuilder consoleBuilder) {
    // Console filters get a path mapper for this project, so output from php-cgi can be linked
    // back to project files.
    consoleBuilder.filters(PhpExecutionUtil.getConsoleMessageFilters(project, PhpPathMapper.create(project)));
  }

  @Override
  protected @NotNull String getConsoleToolWindowId() {
    return "PHP-CGI Server";
  }

  @Override
  protected @NotNull Icon getConsoleToolWindowIcon() {
    return PhpIcons.Php_icon;
  }
}
