/*
 * Starts and supervises a php-cgi FastCGI process for the project's built-in web server. The
 * overridden createProcessHandler calls getPhpCgiPath to find php-cgi beside the project's local
 * PHP interpreter, then builds a command line bound to the loopback address on the given port,
 * with a custom ini if one is set. The launched path is remembered in currentPhpCgiPath. After the
 * first launch, a workspace-configuration listener is subscribed once; it resolves the path again
 * and resets the process handler when the two differ. Resolution failures raise one error
 * notification whose link opens the PHP settings.
 */
package com.jetbrains.php.builtInWebServer

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.filters.TextConsoleBuilder
import com.intellij.execution.process.OSProcessHandler
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.notification.SingletonNotificationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.PathUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpProjectConfigurationFacade
import com.jetbrains.php.config.PhpProjectWorkspaceConfiguration
import com.jetbrains.php.config.PhpProjectWorkspaceConfigurationListener
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl
import com.jetbrains.php.run.PhpExecutionUtil
import com.jetbrains.php.util.pathmapper.PhpPathMapper
import icons.PhpIcons
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.Icon
import javax.swing.event.HyperlinkEvent
import org.jetbrains.io.fastCgi.FastCgiService

@Service(Service.Level.PROJECT)
class PhpCgiService(project: Project) : FastCgiService(project) {

  companion object {
    internal fun getInstance(project: Project): PhpCgiService = project.service<PhpCgiService>()
  }

  /**
   * Ensures the subscription happens at most once, even if processes are created repeatedly or
   * from several threads at the same time.
   */
  private val configurationChangedListenerAdded = AtomicBoolean()
  private val notification = SingletonNotificationManager("PHP-CGI Server", NotificationType.ERROR)
  private val notificationListener = object : NotificationListener.Adapter() {
    // Opens the PHP settings so the interpreter can be configured
    override fun hyperlinkActivated(notification: Notification, e: HyperlinkEvent) {
      ShowSettingsUtil.getInstance().showSettingsDialog(project, "PHP")
    }
  }

  /**
   * Written when a process is created and read or cleared by the listener; while it is null,
   * configuration changes are ignored because there is no running path to compare against.
   */
  @Volatile
  private var currentPhpCgiPath: String? = null

  private fun addConfigurationChangedListener() {
    if (!configurationChangedListenerAdded.compareAndSet(false, true)) {
      return
    }
    // The connection is tied to this service as its disposable parent, so the subscription ends
    // when the service is disposed.
    project.messageBus.connect(this).subscribe(PhpProjectWorkspaceConfiguration.TOPIC, PhpProjectWorkspaceConfigurationListener {
      val currentPhpCgiPath: String = currentPhpCgiPath ?: return@PhpProjectWorkspaceConfigurationListener
      // Passing null means a re-check caused by settings edits only logs and never shows a
      // balloon. For example, switching to a remote interpreter makes this null, and the process
      // is reset.
      val phpCgiPath = getPhpCgiPath(project, null)
      if (phpCgiPath == null || phpCgiPath.toString() != currentPhpCgiPath) {
        // The configured php-cgi changed, so the running process is dropped
        this@PhpCgiService.currentPhpCgiPath = null
        processHandler.reset()
      }
    })
  }

  override fun createProcessHandler(project: Project, port: Int): OSProcessHandler? {
    if (!TrustedProjects.isProjectTrusted(project)) {
      return null
    }

    // Here the notification is passed, so the user sees why the server cannot start; null means no
    // process is created.
    val phpCgi = getPhpCgiPath(project, notification) ?: return null
    val commandLine = GeneralCommandLine()
    currentPhpCgiPath = phpCgi.toString()
    commandLine.exePath = currentPhpCgiPath!!
    addPhpIniParameters(project, commandLine)
    commandLine.addParameter("-e")
    commandLine.addParameter("-b")
    // The address is the JVM's loopback address, so the FastCGI listener is not bound to external
    // interfaces.
    commandLine.addParameter("${InetAddress.getLoopbackAddress().hostAddress}:$port")
    // The working directory is set only when a project directory can be guessed.
    ProjectUtil.guessProjectDir(project)?.let { commandLine.withWorkingDirectory(it.toNioPath()) }

    val processHandler = OSProcessHandler(commandLine)
    // The subscription is made only after a command line was built, so untrusted projects and
    // failed lookups never subscribe.
    addConfigurationChangedListener()
    return processHandler
  }

  /**
   * Looks up the interpreter again and adds "-c" with its custom ini path only when that path is
   * non-null and non-empty.
   */
  private fun addPhpIniParameters(project: Project, commandLine: GeneralCommandLine) {
    val configuration = PhpProjectConfigurationFacade.getInstance(project).projectConfiguration
    val phpInterpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(configuration.interpreterName)
    val phpCustomIniPath = phpInterpreter?.customIni
    if (StringUtil.isNotEmpty(phpCustomIniPath)) {
      commandLine.addParameters("-c", phpCustomIniPath!!)
    }
  }

  /**
   * Returns the php-cgi path only for an existing, local interpreter whose derived sibling file
   * exists. Each of the three failures logs a warning, notifies when a manager is given, and
   * returns null. For example, an executable at /usr/bin/php resolves to /usr/bin joined with the
   * name that getPhpCgi derives.
   */
  private fun getPhpCgiPath(project: Project, notification: SingletonNotificationManager?): Path? {
    val interpreterName = PhpProjectConfigurationFacade.getInstance(project).projectConfiguration.interpreterName
    val interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName)
    if (interpreter == null) {
      notification?.notify(
        PhpBundle.message("php.interpreter.not.configured.title"),
        PhpBundle.message("php.interpreter.not.configured"),
        project
      ) {
        it.setSuggestionType(true)
        it.setListener(notificationListener)
      }
      Logger.getInstance(PhpCgiService::class.java).warn("cannot find interpreter $interpreterName")
      return null
    }
    if (interpreter.isRemote) {
      notification?.notify(
        PhpBundle.message("php.interpreter.is.remote.title"),
        PhpBundle.message("php.interpreter.is.remote.message"),
        project
      ) {
        it.setSuggestionType(true)
        it.setListener(notificationListener)
      }
      Logger.getInstance(PhpCgiService::class.java).warn("built-in web server does not support remote interpreters: $interpreterName")
      return null
    }
    val phpInterpreterPath = interpreter.pathToPhpExecutable
    val phpCgiName = PhpProjectConfigurationFacade.getPhpCgi(phpInterpreterPath)
    val phpCgi = phpInterpreterPath
      ?.let { runCatching { Path.of(PathUtil.getParentPath(phpInterpreterPath), phpCgiName) }.getOrNull() }
    if (phpCgi != null && Files.exists(phpCgi)) {
      return phpCgi
    }

    notification?.notify(
      PhpBundle.message("php.cgi.not.found.title", phpCgiName),
      PhpBundle.message("php.cgi.not.found"),
      project
    ) {
      // Unlike the two branches above, this notification is not marked as a suggestion.
      it.setListener(notificationListener)
    }
    Logger.getInstance(PhpCgiService::class.java).warn("php-cgi not found $interpreterName")
    return null
  }

  override fun configureConsole(consoleBuilder: TextConsoleBuilder) {
    // Output is passed through the project's PHP console filters, built with a path mapper for
    // this project.
    consoleBuilder.filters(*PhpExecutionUtil.getConsoleMessageFilters(project, PhpPathMapper.create(project)))
  }

  override fun getConsoleToolWindowId(): String = "PHP-CGI Server"

  override fun getConsoleToolWindowIcon(): Icon = PhpIcons.PhpIcon
}
