/*
 * Locates the php-cgi executable beside the project's configured local PHP interpreter and returns
 * null when it cannot. Each failure is reported through the optional notification manager and
 * logged as a warning.
 */
@file:JvmName("PhpCgiServiceKt")

package com.jetbrains.php.builtInWebServer

import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationGroup
import com.intellij.notification.SingletonNotificationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.PathUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpProjectConfigurationFacade
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl

import java.io.File

/**
 * Sticky balloons stay visible until the user dismisses them.
 */
internal val NOTIFICATION_GROUP = NotificationGroup("PHP-CGI Server", NotificationDisplayType.STICKY_BALLOON, true)

private val LOG = Logger.getInstance(PhpCgiService::class.java)

internal fun getPhpCgiPath(project: Project, notification: SingletonNotificationManager?): File? {
  val interpreterName = PhpProjectConfigurationFacade.getInstance(project).projectConfiguration.interpreterName
  val interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName)
  // Covers an empty or unknown interpreter name.
  if (interpreter == null) {
    notification?.notify(PhpBundle.message("php.interpreter.not.configured.title"), PhpBundle.message("php.interpreter.not.configured"), project)
    LOG.warn("cannot find interpreter $interpreterName")
    return null
  }

  // Remote interpreters are rejected because the executable must be started locally.
  if (interpreter.isRemote) {
    notification?.notify(PhpBundle.message("php.interpreter.is.remote.title"), PhpBundle.message("php.interpreter.is.remote.message"), project)
    LOG.warn("built-in web server does not support remote interpreters: $interpreterName")
    return null
  }

  // Uses the interpreter's directory, e.g. /usr/bin/php gives /usr/bin plus the PHP_CGI file name.
  val phpCgi = interpreter.pathToPhpExecutable?.let { File(PathUtil.getParentPath(it), PhpProjectConfigurationFacade.PHP_CGI) }
  // Also fails when the interpreter has no executable path, since phpCgi is then null.
  if (phpCgi?.exists() != true) {
    notification?.notify(PhpBundle.message("php.cgi.not.found.title", PhpProjectConfigurationFacade.PHP_CGI), PhpBundle.message("php.cgi.not.found"), project)
    LOG.warn("php-cgi not found $interpreterName")
    return null
  }
  return phpCgi
}
