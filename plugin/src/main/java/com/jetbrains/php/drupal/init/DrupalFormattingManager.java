/*
 * Posts a notification only on the off-to-on switch of Drupal support and only while the project's
 * formatting style is not the Drupal one. Its link, when clicked, opens the code style settings
 * for the Drupal predefined style and expires the notification.
 */
package com.jetbrains.php.drupal.init;

import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.drupal.DrupalBundle;
import com.jetbrains.php.drupal.DrupalUtil;
import com.jetbrains.php.drupal.codeStyle.DrupalPredefinedCodeStyle;
import com.jetbrains.php.drupal.settings.DrupalDataService;
import com.jetbrains.php.frameworks.IntegrationUtil;

/**
 * Offers the Drupal code style once, when Drupal support is switched on and the project does not
 * use that style yet.
 */
public final class DrupalFormattingManager {
  /**
   * The same string goes into the message and is matched against the clicked link's description,
   * so both uses must change together.
   */
  private static final String SET = "set";

  private DrupalFormattingManager() {
  }

  public static void offerDrupalFormatting(DrupalDataService.State newState, DrupalDataService.State oldState, Project project) {
    // Only the switch from off to on offers the style; saving an already enabled state again does
    // not.
    if (!newState.isEnabled() || oldState.isEnabled()) return;
    if (IntegrationUtil.isFormattingStyleSet(project, DrupalPredefinedCodeStyle.class)) return;
    DrupalUtil.notifyGlobally(project, DrupalBundle.message("plugin.title"), DrupalBundle.message("drupal.offer.formatting", SET),
                              NotificationType.INFORMATION, (notification, event) -> {
        // Links with any other description are ignored and leave the notification in place.
        if (SET.equals(event.getDescription())) {
          IntegrationUtil.showConfigurableWithCodeStyle(project, DrupalPredefinedCodeStyle.class);
          // Expiring only after the settings open keeps the offer visible when some other link is
          // clicked.
          notification.expire();
        }
      });
  }
}
