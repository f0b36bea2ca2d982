/*
 * Deploys the application with "appcfg.py ... update .", run from the project base folder, after
 * first saving all open documents so the deployment uses the edited text.
 */
package com.jetbrains.php.gae.action;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.gae.AppEnginePhpUtil;
import com.jetbrains.php.gae.facet.AppEnginePhpFacetConfiguration;

import java.util.List;

public class AppEnginePhpUpdateAppAction extends AppEnginePhpAppCfgAction {
  private static final String COMMAND = "update";

  @Override
    public void actionPerformed(AnActionEvent e) {
        // Saving comes before the launch so appcfg reads the current contents from disk.
        FileDocumentManager.getInstance().saveAllDocuments();
        super.actionPerformed(e);
    }

    @Override
    protected List<String> getParams(Project project, AppEnginePhpFacetConfiguration config) {
      final List<String> result = super.getParams(project, config);
      // The command and target follow the login options: OAuth2 without no-cache gives "--oauth2
      // update .".
      result.add(COMMAND);
      result.add(AppEnginePhpUtil.CURR_FOLDER);
      return result;
  }
}
