/*
 * Handles a click on a link in a php-cgi error notification. It opens the project's PHP settings
 * page so the user can fix the interpreter, then expires the notification.
 */
package com.jetbrains.php.builtInWebServer

import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.intellij.openapi.project.Project
import com.jetbrains.php.config.PhpProjectConfigurable
import com.jetbrains.php.ui.PhpUiUtil
import javax.swing.event.HyperlinkEvent

internal class PhpCgiNotificationListener(private val project: Project) : NotificationListener.Adapter() {
  override fun hyperlinkActivated(notification: Notification, e: HyperlinkEvent) {
    PhpUiUtil.editConfigurable(project, PhpProjectConfigurable(project))
    notification.expire()
  }
}
