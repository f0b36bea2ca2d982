/*
 * Runs when a project opens. It subscribes to changes of the project's Joomla settings and, once
 * indexing is done, offers to set up Joomla integration. On each settings change it refreshes
 * include paths, offers formatting (skipped in unit test mode) and offers file templates, passing
 * both the new and the old state.
 */
package com.jetbrains.php.joomla;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.jetbrains.php.joomla.init.JoomlaContentConfigurationManager;
import com.jetbrains.php.joomla.init.JoomlaDetectionManager;
import com.jetbrains.php.joomla.init.JoomlaFileTemplatesManager;
import com.jetbrains.php.joomla.init.JoomlaFormattingManager;
import com.jetbrains.php.joomla.settings.JoomlaDataService;

import org.jetbrains.annotations.NotNull;

public class JoomlaStartupActivity implements StartupActivity, DumbAware {
  @Override
  public void runActivity(@NotNull final Project project) {
    JoomlaDataService.getInstance(project).addListener(new JoomlaDataService.JoomlaDataListener() {
      @Override
      public void stateChanged(final JoomlaDataService.State newState, final JoomlaDataService.State oldState) {
        JoomlaContentConfigurationManager.getInstance().refreshIncludePaths(newState, project);
        if (!ApplicationManager.getApplication().isUnitTestMode()) {
          JoomlaFormattingManager.offerJoomlaFormatting(newState, oldState, project);
        }
        // A new templates manager is built for every change instead of being kept between calls.
        JoomlaFileTemplatesManager myTemplatesManager = new JoomlaFileTemplatesManager(project);
        myTemplatesManager.offerJoomlaFileTemplates(newState, oldState);
      }
    });
    // smartInvokeLater waits until the project leaves dumb mode, so detection can rely on indexes.
    DumbService.getInstance(project).smartInvokeLater(() -> JoomlaDetectionManager.offerIntegrationSetup(project));
  }
}
