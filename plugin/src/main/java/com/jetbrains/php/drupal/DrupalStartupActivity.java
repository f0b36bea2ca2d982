/*
 * Wires Drupal support into a project each time it opens. A listener on the Drupal settings
 * service reacts to every state change by refreshing include paths, reindexing hooks when needed,
 * offering formatting outside unit test mode, and checking file type associations. Because the
 * activity is DumbAware it may run during indexing, so integration detection is deferred until
 * indexing is done.
 */
package com.jetbrains.php.drupal;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.jetbrains.php.drupal.hooks.DrupalHooksIndex;
import com.jetbrains.php.drupal.init.DrupalExtensionMappingChecker;
import com.jetbrains.php.drupal.init.DrupalFormattingManager;
import com.jetbrains.php.drupal.init.DrupalIncludePathsManager;
import com.jetbrains.php.drupal.init.DrupalModuleDetectionManager;
import com.jetbrains.php.drupal.settings.DrupalDataService;

import org.jetbrains.annotations.NotNull;

public class DrupalStartupActivity implements StartupActivity, DumbAware {

  @Override
  public void runActivity(@NotNull Project project) {
    DrupalDataService.getInstance(project).addListener(new DrupalDataService.DrupalDataListener() {
      @Override
      public void stateChanged(DrupalDataService.State newState, DrupalDataService.State oldState) {
        DrupalIncludePathsManager.getInstance().refreshIncludePaths(newState, oldState, project);
        DrupalHooksIndex.reindexIfNeeded(newState, oldState);
        // The formatting offer is skipped in unit test mode, while the other three reactions still
        // run there.
        if (!ApplicationManager.getApplication().isUnitTestMode()) {
          DrupalFormattingManager.offerDrupalFormatting(newState, oldState, project);
        }
        DrupalExtensionMappingChecker.checkFileTypeAssociation(project);
      }
    });
    // detect Drupal framework properties every time this project is open
    DumbService.getInstance(project).smartInvokeLater(() -> {
      // smartInvokeLater waits until the project is out of dumb mode, so detection runs with
      // indexes available.
      DrupalModuleDetectionManager.offerIntegrationSetup(project);
    });
  }
}
