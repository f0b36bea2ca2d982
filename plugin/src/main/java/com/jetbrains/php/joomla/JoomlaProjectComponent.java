/*
 * Connects Joomla support to a project's lifecycle. At component init it subscribes to
 * JoomlaDataService, so each settings change refreshes include paths and, outside unit tests,
 * offers Joomla formatting. When the project opens, it waits until startup has finished and
 * indexing is idle before offering integration setup.
 */
package com.jetbrains.php.joomla;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.AbstractProjectComponent;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.jetbrains.php.joomla.init.JoomlaContentConfigurationManager;
import com.jetbrains.php.joomla.init.JoomlaDetectionManager;
import com.jetbrains.php.joomla.init.JoomlaFormattingManager;
import com.jetbrains.php.joomla.settings.JoomlaDataService;

public class JoomlaProjectComponent extends AbstractProjectComponent {

    protected JoomlaProjectComponent(Project project) {
        super(project);
    }

    @Override
    public void initComponent() {
        JoomlaDataService joomlaDataService = JoomlaDataService.getInstance(myProject);
        // Both the new and the previous state are forwarded because the formatting offer receives
        // both.
        joomlaDataService.addListener(new JoomlaDataService.JoomlaDataListener() {
            @Override
            public void stateChanged(JoomlaDataService.State newState, JoomlaDataService.State oldState) {
                JoomlaProjectComponent.stateChanged(newState, oldState, myProject);
            }
        });
    }

    private static void stateChanged(JoomlaDataService.State newState, JoomlaDataService.State oldState, Project project) {
        JoomlaContentConfigurationManager.getInstance().refreshIncludePaths(newState, project);
        // Include paths are refreshed in every mode, but the formatting offer runs only outside
        // unit test mode.
        if (!ApplicationManager.getApplication().isUnitTestMode()) {
            JoomlaFormattingManager.offerJoomlaFormatting(newState, oldState, project);
        }
    }

    @Override
    public void projectOpened() {
        // A missing project or the default project gets no integration offer.
        if (myProject == null || myProject.isDefault()) {
            return;
        }
        StartupManager.getInstance(myProject).runWhenProjectIsInitialized(new Runnable() {
            @Override
            public void run() {
                // smartInvokeLater waits until the IDE leaves dumb mode, so detection runs with
                // indexes available.
                DumbService.getInstance(myProject).smartInvokeLater(new Runnable() {
                    @Override
                    public void run() {
                         JoomlaDetectionManager.offerIntegrationSetup(myProject);
                    }
                });
            }
        });
    }
}
