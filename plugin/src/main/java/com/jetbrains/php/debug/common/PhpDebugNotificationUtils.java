package com.jetbrains.php.debug.common;

import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpApplicationDebugConfiguration;
import com.jetbrains.php.debug.PhpDebugUtil;
import org.jetbrains.annotations.NotNull;

/**
 * Notifications the debug session shows while it runs.
 */
public final class PhpDebugNotificationUtils {
  private PhpDebugNotificationUtils() {
  }

  /**
   * Tells the user that execution stopped at a breakpoint the debugger bound to another line than
   * the one set in the editor, unless the user turned these notifications off.
   */
  public static void notifyIfNecessary(@NotNull Project project, @NotNull XLineBreakpoint<?> breakpoint) {
    if (!PhpApplicationDebugConfiguration.getInstance().getState().isXdebugNotifyAboutResolvedBreakpoints()) {
      return;
    }
    XSourcePosition position = breakpoint.getSourcePosition();
    String place = position != null ? position.getFile().getName() + ":" + (position.getLine() + 1) : "";
    PhpDebugUtil.NOTIFICATION_GROUP
      .createNotification(PhpBundle.message("debug.breakpoint.resolved.title"),
                          PhpBundle.message("debug.breakpoint.resolved.message", place), NotificationType.INFORMATION)
      .notify(project);
  }
}
