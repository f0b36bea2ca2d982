/*
 * Builds the tool window's single content, a PhingExplorer for the project, with an empty tab
 * title.
 */
package com.jetbrains.php.phing.ui.explorer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;

import org.jetbrains.annotations.NotNull;

/**
 * The Phing tool window: the explorer of the project's build files.
 */
public final class PhingToolWindowFactory implements ToolWindowFactory {
  @Override
  public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
    PhingExplorer explorer = new PhingExplorer(project);
    Content content = ContentFactory.getInstance().createContent(explorer, "", false);
    // Disposing the content also disposes the explorer, so the explorer lives exactly as long as
    // its tab.
    content.setDisposer(explorer);
    toolWindow.getContentManager().addContent(content);
  }
}
