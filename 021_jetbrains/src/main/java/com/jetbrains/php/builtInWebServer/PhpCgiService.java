/*
 * Runs php-cgi as the FastCGI backend of the built-in web server for one project. The inherited
 * FastCgiService calls createProcessHandler with a port. That method finds the php-cgi binary in
 * the configured interpreter's home directory, remembers its path in currentPhpCgiPath and starts
 * it bound to localhost on that port. After the first successful start, a workspace-configuration
 * listener compares the interpreter's binary with the remembered path and resets the process when
 * they differ. When the binary cannot be found, an error notification appears whose link opens the
 * PHP project settings.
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
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.PhpProjectWorkspaceConfiguration;
import com.jetbrains.php.config.PhpProjectWorkspaceConfigurationListener;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManager;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.ui.PhpUiUtil;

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
   * Path of the php-cgi binary last launched, or null when nothing was started or after a reset.
   * It is volatile so the listener sees the value written by createProcessHandler across threads.
   */
  private volatile String currentPhpCgiPath;
  /**
   * Guards addConfigurationChangedListener so that the message-bus subscription is made at most
   * once, however many processes are created.
   */
  private final AtomicBoolean configurationChangedListenerAdded = new AtomicBoolean();

  private final SingletonNotificationManager notification = new SingletonNotificationManager("PHP-CGI Server", NotificationType.ERROR, new NotificationListener.Adapter() {
    @Override
    protected void hyperlinkActivated(@NotNull Notification notification, @NotNull HyperlinkEvent e) {
      // Opens the PHP project settings page, then expires the notification so the stale error does
      // not stay visible.
      PhpUiUtil.editConfigurable(project, new PhpProjectConfigurable(project));
      notification.expire();
    }
  });

  PhpCgiService(Project project) {
    super(project);
  }

  public static PhpCgiService getInstance(Project project) {
    return ServiceManager.getService(project, PhpCgiService.class);
  }

  private void addConfigurationChangedListener() {
    // compareAndSet moves false to true for exactly one caller, and every later call returns here.
    if (!configurationChangedListenerAdded.compareAndSet(false, true)) {
      return;
    }

    // The connection is tied to this Disposable, so the subscription ends when the service is
    // disposed.
    project.getMessageBus()
      .connect(this)
      .subscribe(PhpProjectWorkspaceConfiguration.TOPIC, new PhpProjectWorkspaceConfigurationListener() {
        @Override
        public void interpreterChanged() {
          String phpCgiPath = currentPhpCgiPath;
          // Nothing has been started, or the process was already reset, so there is no running
          // binary to compare against.
          if (phpCgiPath == null) {
            return;
          }

          // restart php-cgi if the configured interpreter no longer points to the running binary
          File file = getPhpCgiPath(project, null);
          if (file == null || !file.getPath().equals(phpCgiPath)) {
            currentPhpCgiPath = null;
            // The path is cleared first, so a second change event before the next start returns
            // early at the null check.
            processHandler.reset();
          }
        }
      });
  }

  @Nullable
  @Override
  protected OSProcessHandler createProcessHandler(Project project, int port) {
    // With the notification passed, a missing interpreter or binary is reported to the user, and
    // the null return means no handler was created.
    File phpCgi = getPhpCgiPath(project, notification);
    if (phpCgi == null) {
      return null;
    }

    GeneralCommandLine commandLine = new GeneralCommandLine();
    // The path is recorded before launch so the listener can compare against it later. For
    // example, home /usr/bin resolves to PHP_CGI inside /usr/bin.
    currentPhpCgiPath = phpCgi.getPath();
    commandLine.setExePath(currentPhpCgiPath);
    commandLine.addParameter("-e");
    commandLine.addParameter("-b");
    // The -b option binds php-cgi's FastCGI listener to this address; port 9000, for example,
    // gives "localhost:9000".
    commandLine.addParameter("localhost:" + port);
    try {
      OSProcessHandler handler = new OSProcessHandler(commandLine);
      // The listener is subscribed only once a handler exists, so interpreter changes matter only
      // after php-cgi has actually been started.
      addConfigurationChangedListener();
      return handler;
    }
    catch (ExecutionException e) {
      // A launch failure is logged and handled like a missing binary: null is returned.
      LOG.error(e);
      return null;
    }
  }

  /**
   * Resolves php-cgi in two steps: it looks up the project's interpreter by name, then looks for
   * PHP_CGI inside its home directory. Each failure logs a warning, optionally notifies, and
   * returns null.
   */
  private static File getPhpCgiPath(@NotNull Project project, @Nullable SingletonNotificationManager notification) {
    String interpreterName = PhpProjectConfigurationFacade.getInstance(project).getProjectConfiguration().getInterpreterName();
    PhpInterpreter interpreter = PhpInterpretersManager.getInstance().findInterpreter(interpreterName);
    if (interpreter == null) {
      if (notification != null) {
        notification.notify(PhpBundle.message("php.interpreter.not.configured.title"), PhpBundle.message("php.interpreter.not.configured"), project);
      }
      LOG.warn("cannot find interpreter " + interpreterName);
      return null;
    }

    String home = interpreter.getHome();
    // A null home is treated the same as a file that does not exist.
    File phpCgi = home == null ? null : new File(home, PhpProjectConfigurationFacade.PHP_CGI);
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
  protected void buildConsole(@NotNull TextConsoleBuilder consoleBuilder) {
    // Attaches PHP's console message filters to the console that shows php-cgi output.
    consoleBuilder.filters(PhpExecutionUtil.getConsoleMessageFilters(project));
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
