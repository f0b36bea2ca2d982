/*
 * Runs php-cgi as the FastCGI backend of the built-in web server, using the interpreter chosen in
 * the project's PHP settings. Given a port, createProcessHandler resolves php-cgi through
 * getPhpCgiPath, records its path and builds a process bound to loopback. After the first
 * successful call, a listener registered only once compares the php-cgi path of the newly selected
 * interpreter with the recorded one and resets the process handler when they differ. Failures to
 * find php-cgi are reported through one notification whose link opens the PHP project settings.
 */
package com.jetbrains.php.builtInWebServer

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.filters.TextConsoleBuilder
import com.intellij.execution.process.OSProcessHandler
import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType.ERROR
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.util.net.NetUtils
import com.jetbrains.php.config.PhpProjectConfigurable
import com.jetbrains.php.config.PhpProjectWorkspaceConfiguration
import com.jetbrains.php.config.PhpProjectWorkspaceConfigurationListener
import com.jetbrains.php.run.PhpExecutionUtil
import com.jetbrains.php.ui.PhpUiUtil
import com.jetbrains.php.util.pathmapper.PhpPathMapper
import icons.PhpIcons
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.event.HyperlinkEvent
import org.jetbrains.io.fastCgi.FastCgiService
import org.jetbrains.notification.SingletonNotificationManager

internal class PhpCgiService(project: Project) : FastCgiService(project) {

  /**
   * Written in createProcessHandler and read and cleared by the interpreter listener. It stays
   * null until php-cgi has been resolved.
   */
  @Volatile private var currentPhpCgiPath : String? = null
  /**
   * Guards the subscription so that repeated or concurrent createProcessHandler calls subscribe
   * only once.
   */
  private val configurationChangedListenerAdded = AtomicBoolean()

  private val notification = SingletonNotificationManager(
      NOTIFICATION_GROUP,
      ERROR,
      object : NotificationListener.Adapter() {
        // Any link in the balloon opens the PHP project settings and then expires the balloon, so
        // a stale error does not stay on screen.
        override fun hyperlinkActivated(notification: Notification, event: HyperlinkEvent) {
          PhpUiUtil.editConfigurable(project, PhpProjectConfigurable(project))
          notification.expire()
        }
      })

  // Restarts php-cgi when the interpreter change leads to a different php-cgi path
  private fun addConfigurationChangedListener() {
    if (!configurationChangedListenerAdded.compareAndSet(false, true)) return
    // The connection is bound to this service as its disposable, so it ends when the service is
    // disposed.
    project.messageBus.connect(this).subscribe(PhpProjectWorkspaceConfiguration.TOPIC, object:PhpProjectWorkspaceConfigurationListener {
        override fun interpreterChanged() {
          // When no php-cgi has been recorded, there is no running path to compare against, so
          // nothing is reset.
          val phpCgiPath = currentPhpCgiPath ?: return
          val phpCgi = getPhpCgiPath(project, null)
          // Passing a null notification checks the path silently. For example, switching from an
          // interpreter in one directory to one in another yields a different path, so the handler
          // is reset.
          if (phpCgi == null || phpCgi.path != phpCgiPath) {
            currentPhpCgiPath = null
            processHandler.reset()
          }
        }
      })
  }

  override fun createProcessHandler(project: Project, port: Int): OSProcessHandler? {
    val phpCgi = getPhpCgiPath(project, notification) ?: return null
    val commandLine = GeneralCommandLine()
    // Recorded before the process starts so the listener always has a path to compare.
    currentPhpCgiPath = phpCgi.path
    commandLine.exePath = phpCgi.path
    commandLine.addParameter("-e")
    commandLine.addParameter("-b")
    commandLine.addParameter(NetUtils.getLoopbackAddress().hostAddress + ":" + port)
    val cgiService = OSProcessHandler(commandLine)
    // Added only after a php-cgi was found, because the early return above skips it on failure.
    addConfigurationChangedListener()
    return cgiService
  }

  override fun configureConsole(consoleBuilder: TextConsoleBuilder) {
    consoleBuilder.filters(*PhpExecutionUtil.getConsoleMessageFilters(project, PhpPathMapper.create(project)))
  }

  override fun getConsoleToolWindowId() = "PHP-CGI Server"

  override fun getConsoleToolWindowIcon() = PhpIcons.Php_icon

  companion object {
    internal fun getInstance(project: Project) : PhpCgiService = ServiceManager.getService(project, PhpCgiService::class.java)
  }
}
