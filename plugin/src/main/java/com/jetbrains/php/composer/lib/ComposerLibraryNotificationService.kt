/*
 * Batches Composer log notifications per project and reports them in bursts: each call queues the
 * message and restarts a 3000 ms alarm, so a run of calls closer together than that yields one
 * flush after the last call. The flush drains the queue in arrival order into ComposerLogService.
 */
package com.jetbrains.php.composer.lib

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.Alarm
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder
import com.jetbrains.php.composer.actions.log.ComposerLogService
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.ConcurrentLinkedQueue

@Service(Service.Level.PROJECT)
class ComposerLibraryNotificationService(private val project: Project, cs: CoroutineScope) {
  private val notificationAlarm = Alarm(cs)

  private val notifications = ConcurrentLinkedQueue<Notification>()

  fun notifyWithPopupAndLinks(content: String, settings: ComposerLogMessageBuilder.Settings) {
    notifications.add(Notification(content, settings))

    // Cancelling before re-adding is what makes this a debounce; without it every call would
    // schedule its own flush.
    notificationAlarm.cancelAllRequests()
    notificationAlarm.addRequest({ showNotifications() }, 3000)
  }

  private fun showNotifications() {
    while (notifications.isNotEmpty()) {
      // poll can still return null if another drainer took the item after the emptiness check, so
      // null is skipped.
      val notification = notifications.poll() ?: continue
      ComposerLogService.getInstance(project).report(notification.content, notification.settings)
    }
  }

  fun isDisposed(): Boolean = notificationAlarm.isDisposed
  fun cancelAllRequests() = notificationAlarm.cancelAllRequests()

  data class Notification(val content: String, val settings: ComposerLogMessageBuilder.Settings?)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ComposerLibraryNotificationService {
      return project.getService(ComposerLibraryNotificationService::class.java)
    }
  }
}
