/*
 * Runs php-cgi as the FastCGI backend that the built-in web server uses for a project.
 * createProcessHandler finds php-cgi next to the configured interpreter, records its path and
 * starts it listening on the loopback address at the given port. After the first handler is built,
 * a listener watches for interpreter changes. When the newly resolved php-cgi path differs from
 * the recorded one, or is gone, it clears that path and resets the inherited process handler.
 * Errors found while resolving the path show through one sticky error notification.
 */
package com.jetbrains.php.builtInWebServer

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.filters.TextConsoleBuilder
import com.intellij.execution.process.OSProcessHandler
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.jetbrains.php.config.PhpProjectWorkspaceConfiguration
import com.jetbrains.php.config.PhpProjectWorkspaceConfigurationListener
import com.jetbrains.php.run.PhpExecutionUtil
import com.jetbrains.php.util.pathmapper.PhpPathMapper
import icons.PhpIcons
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.io.fastCgi.FastCgiService
import org.jetbrains.notification.SingletonNotificationManager

internal class PhpCgiService(project: Project) : FastCgiService(project) {
  companion object {
    internal fun getInstance(project: Project): PhpCgiService {
      return ServiceManager.getService(project, PhpCgiService::class.java)
    }
  }

  @Volatile private var currentPhpCgiPath: String? = null

  /**
   * Set once, so the message-bus subscription is made at most once.
   */
  private val configurationChangedListenerAdded = AtomicBoolean()

  private val notification = SingletonNotificationManager(NOTIFICATION_GROUP, NotificationType.ERROR, PhpCgiNotificationListener(project))

  private fun addConfigurationChangedListener() {
    // compareAndSet stops repeated or concurrent handler creation from subscribing twice.
    if (!configurationChangedListenerAdded.compareAndSet(false, true)) {
      return
    }

    // The connection is parented to this service, so it ends when the service is disposed.
    project.messageBus.connect(this).subscribe(PhpProjectWorkspaceConfiguration.TOPIC, object : PhpProjectWorkspaceConfigurationListener {
      override fun interpreterChanged() {
        // A null path means no php-cgi was started, so there is nothing to reset.
        val phpCgiPath = currentPhpCgiPath ?: return
        // if php-cgi really changed, we should destroy current process handler
        val newFile = getPhpCgiPath(project, null)
        if (newFile == null || newFile.path != phpCgiPath) {
          currentPhpCgiPath = null
          processHandler.reset()
        }
      }
    })
  }


  override fun createProcessHandler(project: Project, port: Int): OSProcessHandler? {
    val phpCgi = getPhpCgiPath(project, notification) ?: return null
    val commandLine = GeneralCommandLine()
    // Stored before launch so interpreterChanged can compare against it.
    this.currentPhpCgiPath = phpCgi.path
    commandLine.exePath = this.currentPhpCgiPath!!
    commandLine.addParameter("-e")
    commandLine.addParameter("-b")
    commandLine.addParameter("${InetAddress.getLoopbackAddress().hostAddress}:$port")
    // The listener is added only once a handler was built, not when path lookup failed.
    return OSProcessHandler(commandLine).also { addConfigurationChangedListener() }
  }

  override fun configureConsole(consoleBuilder: TextConsoleBuilder) {
    consoleBuilder.filters(*PhpExecutionUtil.getConsoleMessageFilters(project, PhpPathMapper.create(project)))
  }

  override fun getConsoleToolWindowId(): String = "PHP-CGI Server"

  override fun getConsoleToolWindowIcon() = PhpIcons.Php_icon
}
