/*
 * Runs a php-cgi process as a FastCGI backend for the built-in web server. createProcessHandler
 * finds the php-cgi binary through getPhpCgiPath and remembers its path. It then starts the
 * process bound to loopback on the given port and, on the first success, subscribes to interpreter
 * changes. When the configured interpreter later points to a different php-cgi, or to none, the
 * listener clears the remembered path and resets the process handler. Output is shown in a console
 * with PHP message filters.
 */
package com.jetbrains.php.builtInWebServer

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.filters.TextConsoleBuilder
import com.intellij.execution.process.OSProcessHandler
import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.notification.SingletonNotificationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.util.PathUtil
import com.jetbrains.php.config.PhpProjectConfigurable
import com.jetbrains.php.config.PhpProjectWorkspaceConfiguration
import com.jetbrains.php.config.PhpProjectWorkspaceConfigurationListener
import com.jetbrains.php.run.PhpExecutionUtil
import com.jetbrains.php.ui.PhpUiUtil
import com.jetbrains.php.util.pathmapper.PhpPathMapper
import icons.PhpIcons
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.Icon
import javax.swing.event.HyperlinkEvent
import org.jetbrains.io.fastCgi.FastCgiService

internal class PhpCgiService(project: Project) : FastCgiService(project) {
  @Volatile
  private var currentPhpCgiPath: String? = null
  /**
   * Keeps the message bus subscription to a single one, however many times a process is created.
   */
  private val configurationChangedListenerAdded = AtomicBoolean()
  /**
   * Shows configuration errors one at a time; clicking the link opens the PHP project settings and
   * expires the balloon.
   */
  private val notification = SingletonNotificationManager(
    NOTIFICATION_GROUP,
    NotificationType.ERROR,
    object : NotificationListener.Adapter() {
      override fun hyperlinkActivated(notification: Notification, e: HyperlinkEvent) {
        PhpUiUtil.editConfigurable(project, PhpProjectConfigurable(project))
        notification.expire()
      }
    })

  companion object {
    internal fun getInstance(project: Project): PhpCgiService = project.service()
  }

  private fun addConfigurationChangedListener() {
    // Only the first caller flips false to true and subscribes; every later call returns here.
    if (!configurationChangedListenerAdded.compareAndSet(false, true)) {
      return
    }

    // Connecting with this service as the parent disposable ends the subscription when the service
    // is disposed.
    project.messageBus.connect(this).subscribe(PhpProjectWorkspaceConfiguration.TOPIC,
                                               object : PhpProjectWorkspaceConfigurationListener {
                                                 override fun interpreterChanged() {
                                                   // reset the running php-cgi once its executable path no longer matches
                                                   val phpCgiPath = currentPhpCgiPath ?: return
                                                   // A null manager means the lookup logs warnings but
                                                   // shows no balloon during this background check.
                                                   val phpFile = getPhpCgiPath(project, null)
                                                   if (phpFile == null || phpFile.path != phpCgiPath) {
                                                     currentPhpCgiPath = null
                                                     processHandler.reset()
                                                   }
                                                 }
                                               })
  }

  override fun createProcessHandler(project: Project, port: Int): OSProcessHandler? {
    // On any lookup failure the user is notified and no process is started.
    val phpCgi = getPhpCgiPath(project, notification) ?: return null
    val commandLine = GeneralCommandLine()
    currentPhpCgiPath = phpCgi.path
    commandLine.exePath = currentPhpCgiPath!!
    commandLine.addParameter("-e")
    // FastCGI server bound to the loopback address
    commandLine.addParameter("-b")
    commandLine.addParameter("${InetAddress.getLoopbackAddress().hostAddress}:$port")

    // The working directory is set only when a project directory can be found; otherwise the
    // default is kept.
    val projectDir = ProjectUtil.guessProjectDir(project)
    if (projectDir != null) {
      commandLine.setWorkDirectory(PathUtil.toSystemDependentName(projectDir.path))
    }
    val handler = OSProcessHandler(commandLine)
    // Subscribing only after a binary was found means a failed lookup never leaves a listener
    // behind.
    addConfigurationChangedListener()
    return handler
  }

  override fun configureConsole(consoleBuilder: TextConsoleBuilder) {
    // The path mapper lets the filters turn file paths in the output into links to project files.
    val fileFilters = PhpExecutionUtil.getConsoleMessageFilters(project, PhpPathMapper.create(project))
    consoleBuilder.filters(*fileFilters)
  }

  override val consoleToolWindowId: String
    get() = "PHP-CGI Server"

  override val consoleToolWindowIcon: Icon
    get() = PhpIcons.PhpIcon
}
