/*
 * Editor action that opens the WordPress developer site search for the selected text. update shows
 * the action only when there is a non-blank selection and WordPress support is enabled for a real,
 * non-default project. actionPerformed repeats both checks before opening the browser.
 */
package com.jetbrains.php.wordpress;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.wordpress.settings.WPDataService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WPSearchDocsAction extends AnAction {
  @Override
  public void update(@NotNull AnActionEvent e) {
    boolean enabled = getSelectedText(e) != null && getDataServiceIfEnabled(e) != null;
    e.getPresentation().setEnabledAndVisible(enabled);
  }

  @Nullable
  private static String getSelectedText(AnActionEvent e) {
    Editor editor = e.getData(CommonDataKeys.EDITOR);
    if (editor == null) {
      return null;
    }
    String selectedText = editor.getSelectionModel().getSelectedText();

    return StringUtil.nullize(selectedText, true);
  }

  /**
   * Returns null for a missing or default project, and also when WordPress support is disabled, so
   * one null check covers both the project check and the settings check.
   */
  private static WPDataService getDataServiceIfEnabled(AnActionEvent e) {
    Project project = e.getData(CommonDataKeys.PROJECT);
    if (project == null || project.isDefault()) {
      return null;
    }

    WPDataService dataService = WPDataService.getInstance(project);
    if (!dataService.isEnabled()) {
      return null;
    }

    return dataService;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // The checks from update are repeated here because the action can be invoked without a fresh
    // update, and the selection or settings may have changed.
    String selectedText = getSelectedText(e);
    if (selectedText == null) {
      return;
    }

    WPDataService dataService = getDataServiceIfEnabled(e);
    if (dataService == null) {
      return;
    }

    BrowserUtil.browse(getSearchUrl(selectedText));
  }

  @NonNls
  public static String getSearchUrl(@NotNull String textToSearch) {
    return "https://developer.wordpress.org/?s=" + URLEncoder.encode(textToSearch, StandardCharsets.UTF_8);
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.EDT;
  }
}
