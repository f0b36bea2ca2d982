/*
 * Adds a banner above the editors of local composer.json files, with Install, Update and Show Log
 * links and a gear icon that opens a popup of further Composer actions. init subscribes to
 * file-open events on the project message bus. For each matching file it schedules
 * setUpEditorPanels on the event thread, which attaches one panel to each editor of that file.
 * Each panel is recorded in the editor's user data under PANEL_KEY, so a later open of the same
 * file finds it and adds nothing. When a link is clicked, the panel looks up a registered action
 * by id and calls it with the project, the file and a place string.
 */
package com.jetbrains.php.composer.editor;

import com.intellij.codeInsight.intention.IntentionActionWithOptions;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.ClickListener;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.util.ObjectUtils;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.php.composer.actions.ComposerInstallAction;
import com.jetbrains.php.composer.actions.ComposerUpdateAction;
import com.jetbrains.php.composer.actions.log.ComposerLogService;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerEditorNotificationPanel extends EditorNotificationPanel {
  /**
   * Serializes panel setup so two opens of the same file cannot
   * both see no panel and attach a second banner.
   */
  private static final Object LOCK = new Object();

  /**
   * Passed to the invoked actions as the place they were started from; the gear popup appends
   * ".ExtraActions" so its menu place differs from the links'.
   */
  private static final String PLACE = "ComposerEditorNotificationPanel";

  /**
   * Marker in each FileEditor's user data; if it is present, that editor already carries a banner.
   */
  private static final Key<ComposerEditorNotificationPanel> PANEL_KEY = Key.create("ComposerEditorPanel");

  public ComposerEditorNotificationPanel(@NotNull final Project project, @NotNull final VirtualFile composerJson) {
    setText("This configuration file contains list of Composer dependencies");

    // The action is looked up when the link is clicked, not when the panel is built; the cast
    // requires that id to be registered with exactly this class.
    createActionLabel("Install", () -> {
      AnAction action = ActionManager.getInstance().getAction("ComposerInstallAction");
      ((ComposerInstallAction) action).act(project, composerJson, PLACE);
    }).setToolTipText("Installs packages from composer.json, taking account of composer.lock");

    createActionLabel("Update", () -> {
      AnAction action = ActionManager.getInstance().getAction("ComposerUpdateAction");
      ((ComposerUpdateAction) action).act(project, composerJson, PLACE);
    }).setToolTipText("Installs latest appropriate versions of packages from composer.json");

    final HyperlinkLabel logLabel = createActionLabel("Show Log", () -> ComposerLogService.getInstance(project).getConsoleView().show(null));
    logLabel.setToolTipText("Show log of Composer-related actions");

    // The gear label is added to myLinksPanel directly, after the three links, so it appears last
    // in the row.
    final JLabel moreActionsLabel = new JLabel();
    myLinksPanel.add(moreActionsLabel);
    moreActionsLabel.setIcon(AllIcons.General.Gear);
    moreActionsLabel.setToolTipText("More actions...");
    new ClickListener() {
      @Override
      public boolean onClick(@NotNull MouseEvent e, int clickCount) {
        final ActionManager manager = ActionManager.getInstance();
        // The group is rebuilt on every click from eight action ids, so the popup always reflects
        // the actions registered at that moment.
        ActionGroup actionGroup = new DefaultActionGroup(manager.getAction("ComposerAddDependencyAction"),
                                                         manager.getAction("ComposerValidateAction"),
                                                         manager.getAction("ComposerDumpAutoloadAction"),
                                                         manager.getAction("ComposerStatusAction"),
                                                         manager.getAction("ComposerClearCacheAction"),
                                                         manager.getAction("ComposerLicensesAction"),
                                                         manager.getAction("ComposerDiagnoseAction"),
                                                         manager.getAction("ComposerSelfUpdateAction"));
        String actionPlace = PLACE + ".ExtraActions";
        ActionPopupMenu popupMenu = manager.createActionPopupMenu(actionPlace, actionGroup);
        // The popup is anchored to the label at x 0 and y equal to the label height, which places
        // it just below the gear icon.
        popupMenu.getComponent().show(moreActionsLabel, 0, ObjectUtils.assertNotNull(moreActionsLabel).getHeight());
        return true;
      }
    }.installOn(moreActionsLabel);
  }

  @Override
  public Color getBackground() {
    // The panel takes the toolbar background instead of the default notification colour.
    return getToolbarBackground();
  }

  /**
   * Each call opens a new connection and registers a further listener, so the same project's file
   * opens would reach setUpEditorPanels once per call.
   */
  public static void init(@NotNull final Project project) {
    final MessageBusConnection connection = project.getMessageBus().connect();
    connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
      @Override
      public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        // The name match is exact and case-sensitive: "Composer.json", or a composer.json that is
        // not in the local file system, gets no banner.
        if ("composer.json".equals(file.getName()) && file.isInLocalFileSystem()) {
          setUpEditorPanels(file, project);
        }
      }
    });
  }

  /**
   * Runs later on the event thread; the lock plus the user-data check make repeated fileOpened events
   * for one file idempotent.
   */
  private static void setUpEditorPanels(@NotNull final VirtualFile file, @NotNull final Project project) {
    // The work is deferred to the event thread, where Swing components may be added to editors.
    ApplicationManager.getApplication().invokeLater(() -> {
      final FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);

      synchronized (LOCK) {
        // A file open in several split editors has several FileEditors; each one gets its own
        // panel instance.
        for (FileEditor editor : fileEditorManager.getAllEditors(file)) {
          final ComposerEditorNotificationPanel oldPanel = editor.getUserData(PANEL_KEY);
          if (oldPanel == null) {
            ComposerEditorNotificationPanel panel = new ComposerEditorNotificationPanel(project, file);
            fileEditorManager.addTopComponent(editor, panel);
            editor.putUserData(PANEL_KEY, panel);
          }
        }
      }
    });
  }

  @Nullable
  @Override
  public IntentionActionWithOptions getIntentionAction() {
    // Returning null means the panel contributes no intention action.
    return null;
  }
}
