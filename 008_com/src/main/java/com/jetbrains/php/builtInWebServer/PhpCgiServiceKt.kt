/*
 * Finds the php-cgi executable in the same directory as the project's configured PHP interpreter,
 * or returns null. It stops at the first of three failures: an unknown interpreter, a remote one,
 * or no php-cgi file. Each failure is logged, and it is also shown only when a notification
 * manager is passed, so callers can pass null to check quietly.
 */
@file:JvmName("PhpCgiServiceKt")
package com.jetbrains.php.builtInWebServer

import com.intellij.notification.NotificationDisplayType.STICKY_BALLOON
import com.intellij.notification.NotificationGroup
import com.intellij.openapi.project.Project
import com.intellij.util.PathUtil
import com.jetbrains.php.PhpBundle.message
import com.jetbrains.php.config.PhpProjectConfigurationFacade
import com.jetbrains.php.config.PhpProjectConfigurationFacade.PHP_CGI
import com.jetbrains.php.config.interpreters.PhpInterpretersManager
import java.io.File
import org.jetbrains.io.fastCgi.LOG
import org.jetbrains.notification.SingletonNotificationManager

/**
 * Sticky balloons stay on screen until dismissed, and true also logs them to the event log.
 */
internal val NOTIFICATION_GROUP = NotificationGroup("PHP-CGI Server", STICKY_BALLOON, true)

internal fun getPhpCgiPath(project: Project, notification: SingletonNotificationManager?): File? {
  val interpreterName = PhpProjectConfigurationFacade.getInstance(project).getProjectConfiguration().interpreterName
  val interpreter = PhpInterpretersManager.getInstance().findInterpreter(interpreterName)
  if (interpreter == null) {
    notification?.notify(message("php.interpreter.not.configured.title"), message("php.interpreter.not.configured"), project)
    LOG.warn("cannot find interpreter $interpreterName")
    return null
  }

  // A remote interpreter has no local directory to search for php-cgi, so it is rejected.
  if (interpreter.isRemote) {
    notification?.notify(message("php.interpreter.is.remote.title"), message("php.interpreter.is.remote.message"), project)
    LOG.warn("built-in web server does not support remote interpreters: $interpreterName")
    return null
  }

  // For example, an executable at /usr/bin/php gives File("/usr/bin", PHP_CGI). A null executable
  // path gives null, which is handled as not found.
  val phpCgi = interpreter.pathToPhpExecutable?.let { File(PathUtil.getParentPath(it), PHP_CGI) }
  if (phpCgi == null || !phpCgi.exists()) {
    notification?.notify(message("php.cgi.not.found.title", PHP_CGI), message("php.cgi.not.found"), project)
    LOG.warn("php-cgi not found $interpreterName")
    return null
  }
  return phpCgi
}
