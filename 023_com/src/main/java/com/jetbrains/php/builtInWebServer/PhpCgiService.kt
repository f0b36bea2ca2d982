/*
 * Runs php-cgi as a FastCGI backend for the built-in web server. When the server needs a process,
 * createProcessHandler resolves the executable from the project's PHP interpreter and starts it
 * bound to a loopback port. It records the path it started in currentPhpCgiPath. A listener added
 * after the first successful start compares that path with the current configuration and resets
 * the inherited process handler when the interpreter changes. Errors in finding the executable
 * appear as a single error notification whose link opens the PHP settings.
 */
package com.jetbrains.php.builtInWebServer

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.filters.TextConsoleBuilder
import com.intellij.execution.process.OSProcessHandler
import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.notification.SingletonNotificationManager
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.jetbrains.php.config.PhpProjectWorkspaceConfiguration
import com.jetbrains.php.config.PhpProjectWorkspaceConfigurationListener
import com.jetbrains.php.run.PhpExecutionUtil
import com.jetbrains.php.util.pathmapper.PhpPathMapper

import icons.PhpIcons

import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

import javax.swing.Icon
import javax.swing.event.HyperlinkEvent

import org.jetbrains.io.fastCgi.FastCgiService

class PhpCgiService(project: Project) : FastCgiService(project) {
  /**
   * Written by createProcessHandler and read by the message bus listener, hence volatile; null
   * means no process was started or the recorded path has been invalidated.
   */
  @Volatile
  private var currentPhpCgiPath: String? = null
  /**
   * Guards against subscribing to configuration changes more than once.
   */
  private val configurationChangedListenerAdded = AtomicBoolean()

  // Opens the PHP settings when a link in the notification is clicked
  private val notification = SingletonNotificationManager(NOTIFICATION_GROUP, NotificationType.ERROR, object : NotificationListener.Adapter() {
    override fun hyperlinkActivated(notification: Notification, e: HyperlinkEvent) {
      notification.expire()
      ShowSettingsUtil.getInstance().showSettingsDialog(project, "PHP")
    }
  })

  private fun addConfigurationChangedListener() {
    // compareAndSet lets only the first caller subscribe, even when process handlers are created
    // repeatedly or concurrently.
    if (!configurationChangedListenerAdded.compareAndSet(false, true)) {
      return
    }

    // The connection is tied to this service as its disposable parent.
    project.messageBus.connect(this).subscribe(PhpProjectWorkspaceConfiguration.TOPIC, object : PhpProjectWorkspaceConfigurationListener {
      override fun interpreterChanged() {
        // Nothing is started, so there is nothing to invalidate.
        val phpCgiPath = currentPhpCgiPath ?: return
        // A null notification keeps this check silent, so a settings change shows no error
        // balloon.
        val file = getPhpCgiPath(project, null)
        if (file == null || file.path != phpCgiPath) {
          // Clearing the path first makes later change events no-ops until a new process records
          // its path.
          currentPhpCgiPath = null
          processHandler.reset()
        }
      }
    })
  }

  override fun createProcessHandler(project: Project, port: Int): OSProcessHandler? {
    val phpCgi = getPhpCgiPath(project, notification) ?: return null

    val commandLine = GeneralCommandLine()
    currentPhpCgiPath = phpCgi.path
    commandLine.exePath = currentPhpCgiPath!!
    commandLine.addParameter("-e")
    commandLine.addParameter("-b")
    commandLine.addParameter("${InetAddress.getLoopbackAddress().hostAddress}:$port")

    val processHandler = OSProcessHandler(commandLine)
    // Subscribes only after a handler was built, so the listener exists only once a path has been
    // recorded.
    addConfigurationChangedListener()
    return processHandler
  }

  override fun configureConsole(consoleBuilder: TextConsoleBuilder) {
    val filters = PhpExecutionUtil.getConsoleMessageFilters(project, PhpPathMapper.create(project))
    consoleBuilder.filters(*filters)
  }

  override fun getConsoleToolWindowId() = "PHP-CGI Server"

  override fun getConsoleToolWindowIcon(): Icon {
    return PhpIcons.Php_icon
  }

  companion object {
    internal fun getInstance(project: Project): PhpCgiService = ServiceManager.getService(project, PhpCgiService::class.java)
  }
}
