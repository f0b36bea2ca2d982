/*
 * Menu and toolbar action that toggles external debug listening for the current project.
 * actionPerformed delegates to the project's PhpDebugExternalConnectionsAccepter.doSwitch. update
 * keeps the action's text, icon and enabled state in step with whether that accepter is listening
 * and whether the configuration allows any engine to listen.
 */
package com.jetbrains.php.debug.listener;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;

import org.jetbrains.annotations.NotNull;

public class PhpListenDebugAction extends AnAction {

    /**
     * Without a project in the data context there is no accepter to toggle, so the action does
     * nothing.
     */
    public void actionPerformed(AnActionEvent e) {
        Project project = PlatformDataKeys.PROJECT.getData(e.getDataContext());
        if (project == null) {
            return;
        }
        PhpDebugExternalConnectionsAccepter listener = PhpDebugExternalConnectionsAccepter.getInstance(project);
        listener.doSwitch();
    }

    /**
     * The action is hidden when there is no project, because both the state and the configuration
     * are per project.
     */
    public void update(AnActionEvent e) {
        Project project = PlatformDataKeys.PROJECT.getData(e.getDataContext());
        final Presentation presentation = e.getPresentation();
        if (project == null) {
            presentation.setVisible(false);
            return;
        }
        // The main toolbar and every other place are currently rendered identically through
        // updatePresentation.
        if ("MainToolbar".equals(e.getPlace())) {
          updateToolbar(project, presentation);
        } else {
          updatePresentation(project, presentation);
        }
    }

  private static void updateToolbar(@NotNull final Project project, @NotNull final Presentation presentation) {
    updatePresentation(project, presentation);
  }

  private static void updatePresentation(@NotNull Project project, @NotNull Presentation presentation){
    PhpDebugExternalConnectionsAccepter listener = PhpDebugExternalConnectionsAccepter.getInstance(project);
    presentation.setVisible(true);
    // While listening, the action stays enabled so it can always be turned off, even if the
    // configuration no longer allows either engine.
    if (listener.isStarted()) {
        presentation.setText(PhpBundle.message("debug.stop.listen.debug.connections"));
        presentation.setIcon(PhpIcons.LISTEN_DEBUG_ON);
        presentation.setEnabled(true);
    } else {
        final PhpProjectDebugConfiguration.State debugConfigurationState =
                PhpProjectDebugConfiguration.getInstance(project).getState();

        // If neither engine may accept external connections, starting would add no server, so the
        // start action is disabled.
        if (debugConfigurationState.isZendDebuggerCanAcceptExternalConnections() ||
            debugConfigurationState.isXDebugCanAcceptExternalConnections())
        {
            presentation.setEnabled(true);
        }
        else {
            presentation.setEnabled(false);
        }
        presentation.setText(PhpBundle.message("debug.start.listen.debug.connections"));
        presentation.setIcon(PhpIcons.LISTEN_DEBUG_OFF);
    }
  }
}
