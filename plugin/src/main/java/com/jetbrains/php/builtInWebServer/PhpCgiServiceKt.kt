/*
 * Resolves the php-cgi binary for the project's configured PHP interpreter, and holds the
 * notification group used for its errors.
 */
package com.jetbrains.php.builtInWebServer

import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationGroup
import com.intellij.notification.SingletonNotificationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.util.PathUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpProjectConfigurationFacade
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl
import java.io.File

/**
 * Errors from this group stay on screen as sticky balloons until they are dismissed.
 */
internal val NOTIFICATION_GROUP = NotificationGroup("PHP-CGI Server", NotificationDisplayType.STICKY_BALLOON, true)

private val LOG = logger<PhpCgiService>()

/**
 * Fails for one of three reasons: no interpreter with the configured name, a remote interpreter,
 * or a php-cgi file that is missing. Each failure notifies through the manager when one is given,
 * logs a warning and returns null.
 */
internal fun getPhpCgiPath(project: Project, notification: SingletonNotificationManager?): File? {
  val config = PhpProjectConfigurationFacade.getInstance(project).projectConfiguration
  val interpreterName = config.interpreterName
  val interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName)
  if (interpreter == null) {
    notification?.notify(PhpBundle.message("php.interpreter.not.configured.title"),
                        PhpBundle.message("php.interpreter.not.configured"),
                        project)
    LOG.warn("cannot find interpreter $interpreterName")
    return null
  }
  if (interpreter.isRemote) {
    notification?.notify(PhpBundle.message("php.interpreter.is.remote.title"),
                        PhpBundle.message("php.interpreter.is.remote.message"),
                        project)
    LOG.warn("built-in web server does not support remote interpreters: $interpreterName")
    return null
  }
  val phpExecututable = interpreter.pathToPhpExecutable
  // php-cgi is looked for beside the PHP executable. For example, an executable at
  // /opt/php/bin/php gives the file named by PHP_CGI inside /opt/php/bin.
  val phpFile = if (phpExecututable == null) null else File(PathUtil.getParentPath(phpExecututable), PhpProjectConfigurationFacade.PHP_CGI)
  // Only existence is checked; a missing executable path also ends here.
  if (phpFile == null || !phpFile.exists()) {
    notification?.notify(PhpBundle.message("php.cgi.not.found.title", PhpProjectConfigurationFacade.PHP_CGI),
                        PhpBundle.message("php.cgi.not.found"),
                        project)
    LOG.warn("php-cgi not found $interpreterName")
    return null
  }
  return phpFile
}
