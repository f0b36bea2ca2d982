/*
 * Static helpers for the PHP settings UI: they resolve a path to a virtual file, run dialogs on
 * the UI thread, wrap text in small HTML snippets, and build toolbar action buttons. The simple
 * and reload buttons set their enabled state from a supplied computable each time the button is
 * updated. Their click work runs through invokeLaterIfNeeded, so it runs on the UI thread. The
 * public balloon helpers end in one private method that places the balloon below an anchor point
 * and ties its disposal to the default project.
 */
package com.jetbrains.php.ui;

import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ex.SingleConfigurableEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NotNullComputable;
import com.intellij.openapi.util.NullableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.DumbAwareActionButton;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.phpInfo.PhpInfoDialog;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members; the private constructor stops anyone from creating an instance.
 */
public final class PhpUiUtil {

  private PhpUiUtil() {
  }

  /**
   * A null, empty or whitespace-only path falls back to the project's base directory. Any other
   * path is looked up in the local file system, which gives null when nothing exists there, so
   * callers must handle null from either branch.
   */
  @Nullable
  public static VirtualFile getFileOrProjectRoot(@NotNull Project project, @Nullable String path) {
    VirtualFile root;
    if (StringUtil.isEmptyOrSpaces(path)) {
      root = project.getBaseDir();
    }
    else {
      root = LocalFileSystem.getInstance().findFileByPath(path);
    }
    return root;
  }

  public static void show(@NotNull DialogWrapper dialog) {
    // Shows the dialog on the UI thread and blocks the calling thread until show() returns.
    UIUtil.invokeAndWaitIfNeeded((Runnable)() -> dialog.show());
  }

  /**
   * Does nothing unless the dialog's owner window is an IdeFrame with a non-null project.
   */
  public static void requestFocusIfAppInactive(@NotNull DialogWrapper dialog) {
    Window window = dialog.getOwner();
    // bring the owner project's frame to front
    if (window instanceof IdeFrame) {
      Project projectDelegate = ((IdeFrame)window).getProject();
      if (projectDelegate != null) {
        ProjectUtil.focusProjectWindow(projectDelegate, true);
      }
    }
  }

  public static int getIntValue(@NotNull String value) {
    // Unparseable input falls back to -1, so "42" gives 42 while "abc" or "" give -1.
    return StringUtilRt.parseInt(value, -1);
  }

  @NotNull
  public static String toRedColorHtml(@NotNull String text) {
    // For example, "Error" becomes "<html><font color='red'>Error</font></html>".
    return surroundWithHtml(surroundFontColorRed(text));
  }

  public static String surroundWithHtml(@NotNull String text) {
    return "<html>" + text + "</html>";
  }

  public static String surroundFontColorRed(@NotNull String text) {
    return "<font color='red'>" + text + "</font>";
  }

  public static boolean editConfigurable(@NotNull Project project, @NotNull Configurable configurable) {
    // Returns true only when the dialog closes through OK. A ConfigurationException during OK
    // keeps the dialog open instead of closing it.
    SingleConfigurableEditor editor = new PhpSingleConfigurableEditor(project, configurable);
    return editor.showAndGet();
  }

  @NotNull
  public static AnActionButton createSimpleAction(@NotNull String text,
                                                  @NotNull Icon icon,
                                                  @NotNull final Runnable runnable,
                                                  @NotNull final NotNullComputable<Boolean> isEnabledComputable) {

    // Being dumb-aware, the button stays usable while indexes are being built.
    return new DumbAwareActionButton(text, null, icon) {

      public void actionPerformed(AnActionEvent e) {
        UIUtil.invokeLaterIfNeeded(runnable);
      }

      @Override
      public void updateButton(AnActionEvent e) {
        // Runs on every update pass, so this computable is called repeatedly, not once.
        e.getPresentation().setEnabled(isEnabledComputable.compute());
      }
    };
  }

  public static AnActionButton createReloadAction(@NotNull final Computable<ResultMessage> computable,
                                                  @NotNull final NotNullComputable<Boolean> isEnabledComputable) {
    return new DumbAwareActionButton(PhpBundle.message("PhpInterpreterConfigurable.reload.phpinfo"), null, PlatformIcons.SYNCHRONIZE_ICON) {

      @Override
      public void actionPerformed(final AnActionEvent e) {
        // The computable itself runs on the UI thread, so a slow reload holds up the UI until it
        // finishes.
        UIUtil.invokeLaterIfNeeded(() -> {
          ResultMessage result = computable.compute();
          // 'show' balloon around reload button
          InputEvent event = e.getInputEvent();
          // Keyboard or programmatic triggers carry no MouseEvent, so their result message is
          // never shown.
          if (event instanceof MouseEvent) {
            PhpUiUtil.showBalloon(result.getMessage(), result.getType(), (MouseEvent)event);
          }
        });
      }

      @Override
      public void updateButton(AnActionEvent e) {
        e.getPresentation().setEnabled(isEnabledComputable.compute());
      }
    };
  }

  @NotNull
  public static AnActionButton createShowPhpInfoAction(@NotNull final JComponent parent,
                                                       @NotNull final NullableComputable<PhpInfo> runnable,
                                                       @NotNull NullableComputable<PhpInfo> isEnabledComputable) {
    // The button is enabled only while isEnabledComputable yields a non-null PhpInfo. On click,
    // runnable is computed again, and the dialog opens only if that second result is also
    // non-null.
    return PhpUiUtil.createSimpleAction(PhpBundle.message("PhpInterpreterConfigurable.show.phpinfo"),
                                        UIUtil.getBalloonInformationIcon(),
                                        () -> {
                                          PhpInfo phpInfo = runnable.compute();
                                          if (phpInfo != null) {
                                            PhpInfoDialog.show(parent, phpInfo);
                                          }
                                        }, () -> isEnabledComputable.compute() != null);
  }

  @NotNull
  private static JComponent createActionsToolbar(boolean horizontal, AnAction... actions) {
    final DefaultActionGroup actionGroup = new DefaultActionGroup();
    for (AnAction action : actions) {
      actionGroup.addAction(action);
    }
    // The toolbar always gets the place name "unknown", whatever actions it holds.
    final ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("unknown", actionGroup, horizontal);
    return toolbar.getComponent();
  }

  @NotNull
  public static JComponent createHorizontalActionsToolbar(@NotNull AnAction... actions) {
    return createActionsToolbar(true, actions);
  }

  public static String getShortcutTextByActionName(@NotNull String actionName) {
    // Looks the action up by its registered id and returns the text of its first keyboard
    // shortcut.
    return KeymapUtil.getFirstKeyboardShortcutText(ActionManager.getInstance().getAction(actionName));
  }

  public static void showBalloon(@NotNull String message, @NotNull MessageType messageType, @NotNull Component component) {
    final Rectangle rect = component.getBounds();
    // Anchors the balloon at the component's lower-left corner, in component coordinates. For
    // example, bounds (10, 20, 100, 30) give the point (0, 30).
    final Point p = new Point(0, rect.height);
    showBalloon(message, messageType, new RelativePoint(component, p));
  }

  public static void showBalloon(@NotNull String message, @NotNull MessageType messageType, @NotNull MouseEvent event) {
    // Anchors the balloon at the mouse position inside the event's source component.
    showBalloon(message, messageType, new RelativePoint(event));
  }

  private static void showBalloon(@NotNull String message, @NotNull MessageType messageType, @NotNull RelativePoint point) {
    BalloonBuilder builder = JBPopupFactory.getInstance()
      .createHtmlTextBalloonBuilder(message, messageType.getDefaultIcon(), messageType.getPopupBackground(), null);
    // INFO balloons fade after 1.5 seconds; every other message type stays for 10 seconds.
    builder.setFadeoutTime(messageType == MessageType.INFO ? 1500 : 10000);
    final Balloon balloon = builder.createBalloon();
    balloon.show(point, Balloon.Position.below);
    // The balloon's lifetime is tied to the default project rather than to the component it points
    // at.
    Disposer.register(ProjectManager.getInstance().getDefaultProject(), balloon);
  }
}
