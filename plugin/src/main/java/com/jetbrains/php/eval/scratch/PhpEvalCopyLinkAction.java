/*
 * Toolbar action that puts the editor's current result URL on the system clipboard and posts an
 * information notification showing it. Both update and actionPerformed read the URL from the
 * shared editor, so the action is hidden while no URL is set.
 */
package com.jetbrains.php.eval.scratch;

import com.intellij.icons.AllIcons;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.DumbAware;
import com.jetbrains.php.PhpBundle;

import java.awt.datatransfer.StringSelection;

import org.jetbrains.annotations.NotNull;

public class PhpEvalCopyLinkAction extends AnAction implements DumbAware {
  /**
   * Editor whose URL is read on every update and click rather than stored here, so the action
   * follows URL changes.
   */
  private final PhpEvalScratchFileEditorWithPreview myEditor;

  public PhpEvalCopyLinkAction(PhpEvalScratchFileEditorWithPreview editor) {
    super(PhpBundle.message("action.copy.3v4l.link.text"));
    myEditor = editor;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    String url = myEditor.getCurrentUrl();
    // The URL can become null between the last update and the click, so it is checked again and
    // the action then does nothing.
    if (url == null) {
      return;
    }
    CopyPasteManager.getInstance().setContents(new StringSelection(url));
    // The message takes the copied URL as its argument, so the notification shows exactly what was
    // copied.
    Notifications.Bus.notify(new Notification("PHP 3v4l",
                                              PhpBundle.message("notification.content.link.copied.to.clipboard", url),
                                              NotificationType.INFORMATION));
  }

  @Override
  public void update(@NotNull final AnActionEvent e) {
    e.getPresentation().setEnabledAndVisible(myEditor.getCurrentUrl() != null);
    e.getPresentation().setIcon(AllIcons.General.CopyHovered);
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // BGT lets the platform run update off the UI thread; update only reads a field and sets the
    // presentation.
    return ActionUpdateThread.BGT;
  }
}
