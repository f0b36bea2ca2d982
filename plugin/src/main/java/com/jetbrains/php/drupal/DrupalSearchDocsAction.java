/*
 * Offers an editor action that searches the Drupal API documentation for the selected text. The
 * action is visible only when there is non-blank selected text and the project has Drupal enabled
 * with a valid version. Both conditions are checked again when the action runs, and the search
 * address is built from the configured version.
 */
package com.jetbrains.php.drupal;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.drupal.settings.DrupalDataService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DrupalSearchDocsAction extends AnAction {

  public void update(@NotNull AnActionEvent event) {
    boolean shouldBeVisible = getSelectedText(event) != null && getDataServiceIfEnabled(event) != null;
    event.getPresentation().setEnabledAndVisible(shouldBeVisible);
  }

  @Nullable
  private static String getSelectedText(AnActionEvent e) {
    final Editor editor = e.getData(CommonDataKeys.EDITOR);
    if (editor == null) {
      return null;
    }
    final String text = editor.getSelectionModel().getSelectedText();
    // Passing true trims the text, so a selection of only whitespace counts as no selection and
    // hides the action.
    return StringUtil.nullize(text, true);
  }

  private static DrupalDataService getDataServiceIfEnabled(AnActionEvent e) {
    final Project project = e.getData(CommonDataKeys.PROJECT);
    if (project == null || project.isDefault()) {
      return null;
    }
    DrupalDataService dataService = DrupalDataService.getInstance(project);
    if ((dataService.isEnabled()) && dataService.isVersionValid())
      return dataService;
    return null;
  }

  public void actionPerformed(@NotNull AnActionEvent event) {
    final String text = getSelectedText(event);
    if (text == null) {
      return;
    }
    // This is checked again because settings or the selection may change between the visibility
    // update and the click.
    DrupalDataService dataService = getDataServiceIfEnabled(event);
    if (dataService == null) {
      return;
    }
    String url = getSearchUrl(text, dataService.getVersion());
    BrowserUtil.browse(url);
  }

  @NonNls
  public static String getSearchUrl(@NotNull String textToSearch, @NotNull DrupalVersion drupalVersion) {
    String version;
    // Version 8 maps to the fixed "8.6.x" documentation branch. Other versions use their bare
    // number, so SEVEN gives "7".
    if (drupalVersion == DrupalVersion.EIGHT) {
      version = "8.6.x";
    } else {
      version = String.valueOf(drupalVersion.getNumber());
    }
    try {
      // The search text is form-encoded, so "hook menu" becomes "hook+menu" in the last path
      // segment.
      return "https://api.drupal.org/api/drupal/" + version + "/search/" + URLEncoder.encode(textToSearch, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("UTF-8 should be supported", e);
    }
  }
}
