/*
 * Shows one information notification, titled with the settings' display name, when a settings
 * change turns WordPress support on. offerWPFormatting needs the state from before the change and
 * the state from after it.
 */
package com.jetbrains.php.wordpress.init;

import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.wordpress.WPBundle;
import com.jetbrains.php.wordpress.WPUtil;
import com.jetbrains.php.wordpress.settings.WPDataService;

import org.jetbrains.annotations.NotNull;

/**
 * Points the user at the WordPress coding style once WordPress support is switched on.
 */
public final class WPFormattingManager {
  private WPFormattingManager() {
  }

  public static void offerWPFormatting(@NotNull WPDataService.State newState, @NotNull WPDataService.State oldState,
                                       @NotNull Project project) {
    // Only the change from off to on counts, so applying settings again while support is already
    // on shows nothing.
    if (newState.isEnabled() && !oldState.isEnabled()) {
      WPUtil.notifyGlobally(project, WPBundle.message("wp.settings.display.name"), WPBundle.message("wp.formatting.offer"),
                            NotificationType.INFORMATION);
    }
  }
}
