/*
 * Lets a Composer config client copy a setting read from composer.json into IDE settings, but only
 * while the project's synchronization state is SYNCHRONIZE. consume is the entry point: it drops
 * null values, checks the state, calls updateSetting and, when that reports a change, logs an
 * entry built from getSettingTitle and showSettings. initOrSuggestSync sets the starting state: it
 * enables sync at once when every registered client of this kind reports default settings, and
 * otherwise shows a notification whose two actions enable or disable it. Every state change goes
 * through setSyncState.
 */
package com.jetbrains.php.composer;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.actions.log.ComposerLogService;
import com.jetbrains.php.composer.configData.ComposerConfigClient;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ComposerSettingSyncConfigClient<T> extends ComposerConfigClient<T> {
  Logger LOG = Logger.getInstance(ComposerSettingSyncConfigClient.class);
  String DISABLED = "disabled";
  String ENABLED = "enabled";

  /**
   * Must return true only when the project actually changed, because consume logs an update entry
   * only in that case.
   */
  boolean updateSetting(@NotNull Project project, @Nullable T setting);

  @NotNull
  String getSettingTitle();

  @NotNull
  ComposerLogMessageBuilder.Settings showSettings();

  /**
   * Because the default is true, a client that does not override this never prevents
   * isDefaultAllSettings from enabling sync automatically.
   */
  default boolean isDefaultSettings(@NotNull Project project, @Nullable String composerJsonPath) {
    return true;
  }

  @Override
  default void consume(@Nullable T setting, @NotNull Project project) {
    if (setting == null) {
      return;
    }
    if (ComposerDataService.getInstance(project).getSynchronizationState()
        == ComposerDataService.SynchronizationState.SYNCHRONIZE) {
      LOG.info("Composer synchronization is enabled -> update IDE settings based on composer.json");
      boolean updated = updateSetting(project, setting);
      if (updated) {
        notifyAboutUpdates(project, getSettingTitle(), showSettings());
      }
    }
  }

  static void initOrSuggestSync(@NotNull Project project) {
    if (isDefaultAllSettings(project, ComposerDataService.getInstance(project).getConfigPath())) {
      // No client reports user-specific values that sync could overwrite, so sync is turned on
      // without asking.
      setSyncState(ComposerDataService.SynchronizationState.SYNCHRONIZE, project);
    }
    else {
      final String title = PhpBundle.message("actions.detect.common.setting.from.composer.suggest.title");
      final String message = PhpBundle.message("action.detect.user.settings.state.overwritten.short");
      ComposerNotifierUtils.showNotification(project, title, message,
                       getSyncStateAction(project, ComposerDataService.SynchronizationState.SYNCHRONIZE),
                       getSyncStateAction(project, ComposerDataService.SynchronizationState.DONT_SYNCHRONIZE));
    }
  }

  static void setSyncState(@NotNull ComposerDataService.SynchronizationState state, @NotNull Project project) {
    // smartInvokeLater defers the lambda until the project leaves dumb mode, so the new state and
    // its log entry do not appear at once after this call returns.
    DumbService.getInstance(project).smartInvokeLater(() -> {
      ComposerDataService.getInstance(project).setSynchronizationState(state);
      String title =
        PhpBundle.message("actions.detect.common.settings.composer.sync.state.title",
                          state == ComposerDataService.SynchronizationState.SYNCHRONIZE ? ENABLED : DISABLED);
      ComposerLogService.getInstance(project).report(title, ComposerLogMessageBuilder.Settings.COMPOSER, true, null, false);
    });
  }

  static void notifyAboutUpdates(@NotNull Project project, @NotNull String settingTitle,
                                 ComposerLogMessageBuilder.Settings settings) {
    String title = PhpBundle.message("actions.detect.common.settings.updated.from.composer.title",
                                     settingTitle);
    ComposerLogService.getInstance(project).report(title, settings, true, null, false);
  }

  static boolean isDefaultAllSettings(@NotNull Project project, @Nullable String composerJsonPath) {
    // Only extensions that implement this interface are checked. If there are none, allMatch
    // returns true and sync is enabled.
    return Arrays.stream(ComposerConfigClient.EP_NAME.getExtensions())
      .filter(ComposerSettingSyncConfigClient.class::isInstance)
      .map(ComposerSettingSyncConfigClient.class::cast)
      .allMatch(client -> client.isDefaultSettings(project, composerJsonPath));
  }

  static NotificationAction getSyncStateAction(@NotNull Project project,
                                               @NotNull ComposerDataService.SynchronizationState state) {
    return new NotificationAction(
      PhpBundle.message(state == ComposerDataService.SynchronizationState.SYNCHRONIZE
                        ? "actions.detect.common.setting.from.composer.enable"
                        : "actions.detect.common.setting.from.composer.disable")) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
        setSyncState(state, project);
        // Expiring the notification after either choice means the user can pick only once from it.
        notification.expire();
      }
    };
  }
}
