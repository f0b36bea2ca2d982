/*
 * Once Joomla support goes from disabled to enabled, offers through a notification with a Set
 * action to apply the registered Joomla predefined code style to the project. Nothing is shown
 * when that style is not registered as an extension or is already set for the project.
 */
package com.jetbrains.php.joomla.init;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.codeStyle.PredefinedCodeStyle;
import com.jetbrains.php.frameworks.IntegrationUtil;
import com.jetbrains.php.joomla.JoomlaBundle;
import com.jetbrains.php.joomla.JoomlaUtil;
import com.jetbrains.php.joomla.codeStyle.JoomlaPredefinedCodeStyle;
import com.jetbrains.php.joomla.settings.JoomlaDataService;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class JoomlaFormattingManager {

  private static final Class<JoomlaPredefinedCodeStyle> CODE_STYLE = JoomlaPredefinedCodeStyle.class;

  /**
   * Only the static method is used, so no instances are created.
   */
  private JoomlaFormattingManager() { }


  @SuppressWarnings("Duplicates")
  public static void offerJoomlaFormatting(JoomlaDataService.State newState, JoomlaDataService.State oldState, Project project) {
    if (newState.isEnabled() && !oldState.isEnabled()) {
      // Looks up the registered extension instance of the Joomla style class. A null result means
      // it is not registered, and the method returns without notifying.
      final PredefinedCodeStyle codeStyle = PredefinedCodeStyle.EP_NAME.findExtension(CODE_STYLE);

      if (codeStyle == null) return;
      final boolean isSet = IntegrationUtil.isFormattingStyleSet(project, codeStyle);
      if (isSet) return;

      Function<Notification, AnAction> setAction = notification -> {
        return new AnAction("Set") {
          @Override
          public void actionPerformed(@NotNull AnActionEvent e) {
            // The style is applied only on click, after which the notification is expired.
            IntegrationUtil.setPredefinedCodeStyleToProject(project, codeStyle);
            notification.expire();
          }
        };
      };

      JoomlaUtil.notifyGlobally(project, JoomlaBundle.message("joomla.plugin.title"), JoomlaBundle.message("joomla.offer.formatting"), NotificationType.INFORMATION, setAction);
    }
  }
}
