/*
 * Runs php-cgi as the FastCGI backend of the built-in web server, using the php-cgi file next to
 * the project's configured local PHP interpreter and binding it to the loopback address on a port
 * the base service supplies. createProcessHandler resolves that file through getPhpCgiPath,
 * records its path in currentPhpCgiPath, and subscribes a workspace configuration listener once.
 * On each configuration change the listener repeats the lookup and resets the process handler when
 * the result no longer matches the recorded path. Lookup failures end in a log warning and, during
 * launches, a single error notification.
 */
package com.jetbrains.php.builtInWebServer

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.filters.TextConsoleBuilder
import com.intellij.execution.process.OSProcessHandler
import com.intellij.notification.NotificationType
import com.intellij.notification.SingletonNotificationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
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

import java.io.File
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

import javax.swing.Icon

import org.jetbrains.io.fastCgi.FastCgiService

class PhpCgiService(project: Project) : FastCgiService(project) {
  /**
   * Null means no launched binary is tracked, and the listener then ignores configuration changes;
   * volatile so the launch and the listener see each other's writes.
   */
  @Volatile private var currentPhpCgiPath : String? = null
  private val configurationChangedListenerAdded = AtomicBoolean()
  private val notification = SingletonNotificationManager("PHP-CGI Server", NotificationType.ERROR)

  private val notificationListener = PhpCgiServiceNotificationListener(project)

  private fun addConfigurationChangedListener() {
    // createProcessHandler runs on every launch, so without this guard each restart would
    // subscribe another listener.
    if (!configurationChangedListenerAdded.compareAndSet(false, true)) {
      return;
    }
    // Drops the running php-cgi process once the configured interpreter no longer points to it
    project.messageBus.connect(this).subscribe(PhpProjectWorkspaceConfiguration.TOPIC, PhpProjectWorkspaceConfigurationListener {
      val curPath = currentPhpCgiPath ?: return@PhpProjectWorkspaceConfigurationListener
      // A null notification manager keeps this lookup silent, so a configuration change alone
      // never shows an error popup.
      val cgiFile = getPhpCgiPath(project, null)
      if (cgiFile == null || cgiFile.path != curPath) {
        currentPhpCgiPath = null
        processHandler.reset()
      }
    })
  }

  /**
   * Returns null when getPhpCgiPath finds nothing usable, so no process starts.
   */
  override fun createProcessHandler(project: Project, port: Int) : OSProcessHandler? {
    val phpCgi = getPhpCgiPath(project, notification) ?: return null

    val commandLine = GeneralCommandLine()
    currentPhpCgiPath = phpCgi.path
    commandLine.exePath = currentPhpCgiPath!!
    addPhpIniParameters(project, commandLine)
    commandLine.addParameter("-e")
    commandLine.addParameter("-b")
    commandLine.addParameter(InetAddress.getLoopbackAddress().hostAddress + ":" + port)

    // When no project directory can be guessed, no work directory is set.
    ProjectUtil.guessProjectDir(project)?.let {
      commandLine.setWorkDirectory(PathUtil.toSystemDependentName(it.path))
    }
    val processHandler = OSProcessHandler(commandLine)
    // Subscribed only after the lookup has succeeded.
    addConfigurationChangedListener()
    return processHandler
  }

  private fun addPhpIniParameters(project : Project, commandLine : GeneralCommandLine) {
    val interpreterName = PhpProjectConfigurationFacade.getInstance(project).projectConfiguration.interpreterName
    // No -c is added when the interpreter is not found or its custom ini is null or empty.
    val customIni = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName)?.customIni ?: return
    if (StringUtil.isNotEmpty(customIni)) {
      commandLine.addParameters("-c", customIni)
    }
  }

  /**
   * Checks run in order: the interpreter is missing, the interpreter is remote, or no php-cgi file
   * exists. Each failure logs a warning and returns null, and it notifies only when a manager is
   * passed.
   */
  private fun getPhpCgiPath(project: Project, notification : SingletonNotificationManager?): File? {
    val interpreterName = PhpProjectConfigurationFacade.getInstance(project).projectConfiguration.interpreterName
    val interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName)
    if (interpreter == null) {
      notification?.notify(PhpBundle.message("php.interpreter.not.configured.title"), PhpBundle.message("php.interpreter.not.configured"), project)
      { it.setSuggestionType(true);  it.listener = notificationListener}

      logger<PhpCgiService>().warn("cannot find interpreter " + interpreterName)
      return null
    }

    if(interpreter.isRemote) {
      notification?.notify(PhpBundle.message("php.interpreter.is.remote.title"), PhpBundle.message("php.interpreter.is.remote.message"), project)
      { it.setSuggestionType(true);  it.listener = notificationListener}
      logger<PhpCgiService>().warn("built-in web server does not support remote interpreters: " + interpreterName)
      return null
    }
    val path = interpreter.getPathToPhpExecutable()
    // php-cgi must sit beside the PHP executable, e.g. /opt/php/bin/php resolves to a file named
    // PHP_CGI in /opt/php/bin.
    val phpCgiFile = if (path == null) null else File(PathUtil.getParentPath(path), PhpProjectConfigurationFacade.PHP_CGI)
    if (phpCgiFile == null || !phpCgiFile.exists()) {
      notification?.notify(PhpBundle.message("php.cgi.not.found.title", PhpProjectConfigurationFacade.PHP_CGI), PhpBundle.message("php.cgi.not.found"), project)
      {it.listener = notificationListener }
      logger<PhpCgiService>().warn("php-cgi not found " + interpreterName)
      return null
    }
    return phpCgiFile
  }

  override fun configureConsole(consoleBuilder: TextConsoleBuilder) {
    // Builds the console filters with the project's path mapper and adds them to the server
    // console.
    val filters = PhpExecutionUtil.getConsoleMessageFilters(project, PhpPathMapper.create(project))
    consoleBuilder.filters(*filters)
  }

  override fun getConsoleToolWindowId(): String {
    return "PHP-CGI Server"
  }

  override fun getConsoleToolWindowIcon(): Icon {
    return PhpIcons.PhpIcon
  }

  companion object {
    internal fun getInstance(project: Project): PhpCgiService = project.service<PhpCgiService>()
  }
}
