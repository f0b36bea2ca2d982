/*
 * Hooks the Drupal plugin into a project's life cycle. When the component starts, it subscribes to
 * changes of the project's Drupal settings. Each change refreshes include paths, reindexes hooks
 * if needed, may offer code formatting, and checks file type associations. When a project opens,
 * it waits until startup and indexing are done before offering to set up Drupal integration.
 */
package com.jetbrains.php.drupal;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.AbstractProjectComponent;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.jetbrains.php.drupal.hooks.DrupalHooksIndex;
import com.jetbrains.php.drupal.init.DrupalExtensionMappingChecker;
import com.jetbrains.php.drupal.init.DrupalFormattingManager;
import com.jetbrains.php.drupal.init.DrupalIncludePathsManager;
import com.jetbrains.php.drupal.init.DrupalModuleDetectionManager;
import com.jetbrains.php.drupal.settings.DrupalDataService;

public class DrupalProjectComponent extends AbstractProjectComponent {

  protected DrupalProjectComponent(Project project) {
    super(project);
  }

  @Override
  public void initComponent() {
    // The listener lives for the whole project and sends each old/new state pair to the static
    // handler below.
    DrupalDataService.getInstance(myProject).addListener(new DrupalDataService.DrupalDataListener() {
      @Override
      public void stateChanged(DrupalDataService.State newState, DrupalDataService.State oldState) {
        DrupalProjectComponent.stateChanged(newState, oldState, myProject);
      }
    });
  }

  private static void stateChanged(DrupalDataService.State newState, DrupalDataService.State oldState, Project project) {
    DrupalIncludePathsManager.getInstance().refreshIncludePaths(newState, oldState, project);
    DrupalHooksIndex.reindexIfNeeded(newState, oldState);
    // The formatting offer prompts the user, so it is skipped in unit test mode; the other three
    // steps still run.
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      DrupalFormattingManager.offerDrupalFormatting(newState, oldState, project);
    }
    DrupalExtensionMappingChecker.checkFileTypeAssociation(project);
  }

  @Override
  public void projectOpened() {
    // The default project is a template with no real files, so no integration offer is made for
    // it.
    if (myProject == null || myProject.isDefault()) {
      return;
    }
    StartupManager.getInstance(myProject).runWhenProjectIsInitialized(new Runnable() {
      @Override
      public void run() {
        // Running only outside dumb mode means module detection can rely on indices that are
        // finished.
        DumbService.getInstance(myProject).smartInvokeLater(new Runnable() {
          @Override
          public void run() {
            DrupalModuleDetectionManager.offerIntegrationSetup(myProject);
          }
        });
      }
    });
  }
}
