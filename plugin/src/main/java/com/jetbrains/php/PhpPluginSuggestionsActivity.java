/*
 * At project startup, suggests enabling the Psalm or PHPStan plugin when it is disabled but its
 * doc tags appear in the project. runActivity picks the disabled plugins, getPluginNamesToEnable
 * scans the doc tag name index in a background read action, and the UI step shows one notification
 * per tool found. Each notification's action calls enablePlugin, and one MyPluginModel instance is
 * shared across all of these steps.
 */
package com.jetbrains.php;

import com.intellij.ide.plugins.newui.MyPluginModel;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpDocTagNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFlatCollectionIndexBase;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpPluginSuggestionsActivity implements StartupActivity {

  private static final Logger LOG = Logger.getInstance(PhpPluginSuggestionsActivity.class);

  private static final Map<@NlsSafe String, PluginId> PLUGIN_NAMES_TO_IDS =
    Map.of(
      "Psalm", PluginId.getId("com.intellij.php.psalm"),
      "PHPStan", PluginId.getId("com.intellij.php.tools.quality.phpstan")
    );

  @Override
  public void runActivity(@NotNull Project project) {
    MyPluginModel model = new MyPluginModel(project);
    // Only currently disabled plugins are searched for; if both are enabled the collection is
    // empty and the index scan returns at once.
    Collection<String> dependencies =
      ContainerUtil.filter(
        PLUGIN_NAMES_TO_IDS.keySet(),
        pluginName -> model.isDisabled(PLUGIN_NAMES_TO_IDS.get(pluginName)));
    // The index scan needs smart mode, so it waits for indexing to finish. Results are then
    // delivered on the UI thread in a non-modal state, where the notifications are created.
    ReadAction
      .nonBlocking(() -> getPluginNamesToEnable(project, dependencies))
      .inSmartMode(project)
      .finishOnUiThread(
        ModalityState.NON_MODAL,
        names -> names.forEach(name -> notify(project, model, name)))
      .submit(AppExecutorUtil.getAppExecutorService());
  }

  private static void notify(@NotNull Project project, MyPluginModel model, String name) {
    Notification notification =
      new Notification(
        "PHP Plugin Suggestion",
        PhpBundle.message("notification.content.usage.found.in.project", name),
        NotificationType.INFORMATION
      );
    notification
      .setSuggestionType(true)
      .addAction(new AnAction(PhpBundle.message("action.enable.plugin.text", name)) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
          // Expiring first removes the notification, so the enable action is not offered again
          // after it has been used.
          notification.expire();
          enablePlugin(PLUGIN_NAMES_TO_IDS.get(name), model);
        }
      })
      .notify(project);
  }

  private static void enablePlugin(PluginId id, MyPluginModel model) {
    // Re-checks the state because the plugin may have been enabled between the notification and
    // the click; apply commits the change, and a failure is only logged.
    if (model.isDisabled(id)) {
      model.enableById(Collections.singleton(id));
      try {
        model.apply(null);
      }
      catch (ConfigurationException ex) {
        LOG.warn(ex.getMessage());
      }
    }
  }

  private static @NotNull Collection<@NlsSafe String> getPluginNamesToEnable(
    @NotNull Project project,
    Collection<String> dependencies
  ) {
    // An empty set means the UI step shows no notification.
    if (dependencies.isEmpty()) {
      return Collections.emptySet();
    }
    Collection<@NlsSafe String> res = new HashSet<>();
    // The callback's boolean result decides whether processing goes on. With a single dependency
    // the set can never reach two entries, so the whole index is scanned.
    PhpFlatCollectionIndexBase.processValues(
      PhpDocTagNameIndex.KEY,
      (file, value) -> {
        for (String customTag : value) {
          for (String dependency : dependencies) {
            // Example: the tag "@phpstan-param" with dependency "PHPStan" checks the prefix
            // "@PHPStan-" ignoring case, which matches and adds "PHPStan"; a bare "@phpstan"
            // without a dash does not match.
            if (StringUtil.startsWithIgnoreCase(customTag, "@" + dependency + "-")) {
              res.add(dependency);
            }
          }
        }
        // Both Psalm and PHPStan can be enabled, hence logic is "stop the search when both were found", not "stop at first"
        return res.size() < 2;
      },
      GlobalSearchScope.allScope(project));

    return res;
  }
}
