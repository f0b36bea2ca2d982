// Stand-in for the IDE platform's ShowSettingsUtil: opens a settings page (here: none is shown, so nothing is applied).
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;

public class ShowSettingsUtil {
  private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

  /** The name of the settings menu as the user sees it. */
  public static String getSettingsMenuName() {
    return "Settings";
  }

  public static ShowSettingsUtil getInstance() {
    return INSTANCE;
  }

  public boolean editConfigurable(Project project, Configurable configurable) {
    return false;
  }

  /** As above, with a step to run once the page is set up; no page is shown, so it does not run. */
  public boolean editConfigurable(Project project, Configurable configurable, Runnable advancedInitialization) {
    return false;
  }

  /** Opens the settings at the given page; no dialog is shown here. */
  public <T extends Configurable> void showSettingsDialog(Project project, Class<T> configurableClass) {
  }

  /** Opens the settings at the page with the given name; there is no settings window here. */
  public void showSettingsDialog(Project project, String nameToSelect) {
  }
}
