// Stand-in for the IDE platform's ShowSettingsUtil: opens a settings page (a page with a set-up step in the dialog stand-in; others not).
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

  /** Shows the page in a dialog with a step to run once the page is set up; the dialog is answered as its stand-in does. */
  public boolean editConfigurable(Project project, Configurable configurable, Runnable advancedInitialization) {
    com.intellij.openapi.options.ex.SingleConfigurableEditor editor = new com.intellij.openapi.options.ex.SingleConfigurableEditor(project, configurable);
    editor.getContentPanel();
    configurable.reset();
    advancedInitialization.run();
    return editor.showAndGet();
  }

  /** Opens the settings at the given page; no dialog is shown here. */
  public <T extends Configurable> void showSettingsDialog(Project project, Class<T> configurableClass) {
  }

  /** Opens the settings at the page with the given name; there is no settings window here. */
  public void showSettingsDialog(Project project, String nameToSelect) {
  }
}
