/*
 * Finds the php-cgi executable for the project's configured interpreter and defines the
 * notification group for its errors. Each failure path logs a warning, notifies when a
 * notification manager is given, and returns null.
 */
@file:JvmName("PhpCgiServiceKt")

package com.jetbrains.php.builtInWebServer

import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationGroup
import com.intellij.openapi.project.Project
import com.intellij.util.PathUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpProjectConfigurationFacade
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl
import java.io.File
import org.jetbrains.io.fastCgi.LOG
import org.jetbrains.notification.SingletonNotificationManager

/**
 * Same name as the console tool window id used by the service.
 */
internal val NOTIFICATION_GROUP = NotificationGroup("PHP-CGI Server", NotificationDisplayType.STICKY_BALLOON, true)

/**
 * Fails for a missing interpreter, a remote interpreter, or a php-cgi file that does not exist.
 */
internal fun getPhpCgiPath(project: Project, notification: SingletonNotificationManager?): File? {
  val projectConfigurationFacade = PhpProjectConfigurationFacade.getInstance(project)
  val interpreterName = projectConfigurationFacade.projectConfiguration.interpreterName
  val interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName)
  if (interpreter == null) {
    notification?.notify(PhpBundle.message("php.interpreter.not.configured.title"), PhpBundle.message("php.interpreter.not.configured"), project)
    LOG.warn("cannot find interpreter $interpreterName")
    return null
  }
  else if (interpreter.isRemote) {
    notification?.notify(PhpBundle.message("php.interpreter.is.remote.title"), PhpBundle.message("php.interpreter.is.remote.message"), project)
    LOG.warn("built-in web server does not support remote interpreters: $interpreterName")
    return null
  }

  // Looks in the executable's directory, e.g. /opt/php/bin/php gives the PHP_CGI name inside
  // /opt/php/bin; a null executable path yields null.
  val phpCgi = interpreter.pathToPhpExecutable?.let { File(PathUtil.getParentPath(it), PhpProjectConfigurationFacade.PHP_CGI) }
  if (phpCgi == null || !phpCgi.exists()) {
    notification?.notify(PhpBundle.message("php.cgi.not.found.title", PhpProjectConfigurationFacade.PHP_CGI), PhpBundle.message("php.cgi.not.found"), project)
    LOG.warn("php-cgi not found $interpreterName")
    return null
  }
  return phpCgi
}
