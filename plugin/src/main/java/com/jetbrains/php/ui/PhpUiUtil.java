/*
 * Static helpers for the PHP settings UI: they resolve a path to a file or to the project's base
 * directory, show dialogs, balloons and configurable editors, build red HTML error text, and turn
 * runnables into toolbar buttons. Every button factory ends in the four-argument
 * createSimpleAction, which defers the click's work to a later event-queue turn and asks a
 * computable for the enabled state on each button update; the reload and phpinfo variants only
 * supply text, icon and computables. The two toolbar builders share one private helper that
 * gathers actions into a group and returns the toolbar's Swing component.
 */
package com.jetbrains.php.ui;

import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ex.SingleConfigurableEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.NotNullComputable;
import com.intellij.openapi.util.NullableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.ui.AnActionButton;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.phpInfo.PhpInfoDialog;

import java.awt.Color;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.keymap.KeymapUtil;

/**
 * Holds only static members and cannot be instantiated from outside, since its only constructor is
 * private.
 */
public final class PhpUiUtil {
    private PhpUiUtil() {
    }

    /**
     * A null, empty or whitespace-only path falls back to the project's base directory, so a blank
     * setting means the project root; any other path is looked up in the local file system, which
     * gives null when no file exists there.
     */
    @Nullable
    public static VirtualFile getFileOrProjectRoot(@NotNull Project project, @Nullable String path) {
        // Each @NotNull parameter in this class is checked up front, so a null argument fails at
        // once with an IllegalArgumentException naming its index rather than with a later
        // NullPointerException.
        if (project == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.getFileOrProjectRoot must not be null");
        }
        if (StringUtil.isEmptyOrSpaces(path)) {
            return project.getBaseDir();
        }

        return LocalFileSystem.getInstance().findFileByPath(path);
    }

    /** Shows the message in a balloon of the given type just below the component. */
    public static void showBalloon(@NotNull String message, @NotNull com.intellij.openapi.ui.MessageType messageType, @NotNull JComponent component) {
        // The balloon takes its icon and background from the message type, so callers pick the
        // look with one argument; the null fourth argument passes no listener.
        com.intellij.openapi.ui.popup.Balloon balloon = com.intellij.openapi.ui.popup.JBPopupFactory.getInstance()
          .createHtmlTextBalloonBuilder(message, messageType.getDefaultIcon(), messageType.getPopupBackground(), null)
          .createBalloon();
        // The anchor is x 0 and y equal to the component's height, its lower left corner, so for a
        // field 24 pixels high the point is (0, 24) and the balloon opens beneath the field.
        balloon.show(new com.intellij.ui.awt.RelativePoint(component, new java.awt.Point(0, component.getHeight())),
                     com.intellij.openapi.ui.popup.Balloon.Position.below);
    }

    /**
     * Runs dialog.show() on the event dispatch thread, directly when already on it and otherwise
     * by waiting for it, so a caller on a background thread blocks until show() has returned.
     */
    public static void show(@NotNull final DialogWrapper dialog) {
        if (dialog == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.show must not be null");
        }
        UIUtil.invokeAndWaitIfNeeded(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Brings the project window to the front only when the dialog's owner is an IDE frame that has
     * a project; any other owner, or a frame with a null project, leaves focus untouched.
     */
    public static void requestFocusIfAppInactive(@NotNull DialogWrapper dialog) {
        if (dialog == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.requestFocusIfAppInactive must not be null");
        }
        Window owner = dialog.getOwner();
        if (owner instanceof IdeFrame) {
            Project project = ((IdeFrame)owner).getProject();
            if (project != null) {
                ProjectUtil.focusProjectWindow(project, true);
            }
        }
    }

    /**
     * Any text that is not a decimal int maps to -1, so -1 doubles as the failure marker: "42"
     * gives 42, while "4x", "" and the out-of-range "3000000000" all give -1.
     */
    public static int getIntValue(@NotNull String intValue) {
        if (intValue == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.getIntValue must not be null");
        } else {
            try {
                return Integer.parseInt(intValue);
            }
            catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    /**
     * Wraps in the red font tag first and the html tags second, so "Failed" becomes <html><font
     * color='red'>Failed</font></html>; the message is inserted without escaping, so markup inside
     * it is rendered.
     */
    @NotNull
    public static String toRedColorHtml(@NotNull String message) {
        if (message == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.toRedColorHtml must not be null");
        } else {
            String result = surroundWithHtml(surroundFontColorRed(message));
            if (result == null) {
                throw new IllegalStateException("@NotNull method com/jetbrains/php/ui/PhpUiUtil.toRedColorHtml must not return null");
            } else {
                return result;
            }
        }
    }

    /**
     * The leading <html> tag is what makes Swing labels and tooltips render the text as HTML
     * rather than as literal characters.
     */
    public static String surroundWithHtml(@NotNull String message) {
        if (message == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.surroundWithHtml must not be null");
        } else {
            return "<html>" + message + "</html>";
        }
    }

    /**
     * Produces only the font fragment, with no html wrapper, so it can be embedded in longer HTML
     * or wrapped later by surroundWithHtml.
     */
    public static String surroundFontColorRed(@NotNull String message) {
        if (message == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.surroundFontColorRed must not be null");
        } else {
            return "<font color=\'red\'>" + message + "</font>";
        }
    }

    /**
     * Opens the configurable in a PhpSingleConfigurableEditor and, once show() returns, reports
     * true only when the editor was closed with OK.
     */
    public static boolean editConfigurable(@NotNull Project project, @NotNull Configurable configurable) {
        if (project == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.editConfigurable must not be null");
        }
        if (configurable == null) {
            throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.editConfigurable must not be null");
        }

        SingleConfigurableEditor editor = new PhpSingleConfigurableEditor(project, configurable);
        editor.show();
        return editor.isOK();
    }

    /**
     * The click handler only posts the runnable with invokeLater, so the action event finishes
     * before the work starts on the event dispatch thread; the enabled state is recomputed from
     * the computable on every button update, so it follows changing conditions without listeners.
     */
    @NotNull
    public static AnActionButton createSimpleAction(@NotNull String text, @NotNull Icon icon, @NotNull final Runnable runnable, final @NotNull NotNullComputable<Boolean> isEnabledComputable) {
        if (text == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.createSimpleAction must not be null");
        } else if (icon == null) {
            throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.createSimpleAction must not be null");
        } else if (runnable == null) {
            throw new IllegalArgumentException("Argument 2 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.createSimpleAction must not be null");
        } else if (isEnabledComputable == null) {
            throw new IllegalArgumentException("Argument 3 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.createSimpleAction must not be null");
        } else {
            // The null second argument gives the button no description; the text serves as its
            // label.
            AnActionButton button = new AnActionButton(text, null, icon) {
                public void actionPerformed(AnActionEvent e) {
                    SwingUtilities.invokeLater(runnable);
                }

                public void updateButton(AnActionEvent e) {
                    // Called on every update, so the computable should be cheap, and a null result
                    // would throw when unboxed for setEnabled.
                    e.getPresentation().setEnabled(isEnabledComputable.compute());
                }
            };
            if (button == null) {
                throw new IllegalStateException("@NotNull method com/jetbrains/php/ui/PhpUiUtil.createSimpleAction must not return null");
            } else {
                return button;
            }
        }
    }

    /**
     * A "Reload" button with the synchronize icon; it adds nothing beyond the text and icon to the
     * four-argument createSimpleAction.
     */
    public static AnActionButton createReloadAction(@NotNull Runnable runnable, @NotNull NotNullComputable<Boolean> isEnabledComputable) {
        if (runnable == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.createReloadAction must not be null");
        } else if (isEnabledComputable == null) {
            throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.createReloadAction must not be null");
        } else {
            return createSimpleAction("Reload", PlatformIcons.SYNCHRONIZE_ICON, runnable, isEnabledComputable);
        }
    }

    /**
     * Passes NotNullComputable.TRUE as the enabled check, so the button's enabled state comes from
     * that constant computable instead of a caller-supplied one.
     */
    @NotNull
    public static AnActionButton createSimpleAction(@NotNull String text, @NotNull Icon icon, @NotNull Runnable runnable) {
        if (text == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.createSimpleAction must not be null");
        } else if (icon == null) {
            throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.createSimpleAction must not be null");
        } else if (runnable == null) {
            throw new IllegalArgumentException("Argument 2 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.createSimpleAction must not be null");
        } else {
            AnActionButton button = createSimpleAction(text, icon, runnable, NotNullComputable.TRUE);
            if (button == null) {
                throw new IllegalStateException("@NotNull method com/jetbrains/php/ui/PhpUiUtil.createSimpleAction must not return null");
            } else {
                return button;
            }
        }
    }

    /**
     * Both computables yield PhpInfo but play different roles: the first runs on click and its
     * result is shown in a PhpInfoDialog for the project, while the second only decides
     * enablement, true when it yields a non-null PhpInfo.
     */
    @NotNull
    public static AnActionButton createShowPhpInfoAction(final @NotNull Project project, final @NotNull NullableComputable<PhpInfo> runnable, final @NotNull NullableComputable<PhpInfo> isEnabledComputable) {
        if (project == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.createShowPhpInfoAction must not be null");
        } else if (runnable == null) {
            throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.createShowPhpInfoAction must not be null");
        } else if (isEnabledComputable == null) {
            throw new IllegalArgumentException("Argument 2 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.createShowPhpInfoAction must not be null");
        } else {
            AnActionButton button = createSimpleAction("Show phpinfo", UIUtil.getBalloonInformationIcon(), new Runnable() {
                public void run() {
                    // Runs via invokeLater from createSimpleAction, so computing the PhpInfo
                    // happens on the event dispatch thread after the click handler returns; a null
                    // result opens no dialog.
                    PhpInfo phpInfo = runnable.compute();
                    if (phpInfo != null) {
                        PhpInfoDialog.show(project, phpInfo);
                    }

                }
            }, new NotNullComputable<Boolean>() {
                @NotNull
                public Boolean compute() {
                    // The PhpInfo itself is discarded here; only whether it is non-null matters
                    // for enablement.
                    Boolean enabled = isEnabledComputable.compute() != null;
                    if (enabled == null) {
                        throw new IllegalStateException("@NotNull method com/jetbrains/php/ui/PhpUiUtil$4.compute must not return null");
                    } else {
                        return enabled;
                    }
                }
            });
            if (button == null) {
                throw new IllegalStateException("@NotNull method com/jetbrains/php/ui/PhpUiUtil.createShowPhpInfoAction must not return null");
            } else {
                return button;
            }
        }
    }

    /**
     * Pure red (255, 0, 0) for error states and a dark green (28, 147, 0) for success states.
     */
    public static final Color COLOR_ERROR = new Color(255, 0, 0);
    public static final Color COLOR_OK = new Color(28, 147, 0);

    /**
     * Adds the actions to a fresh group in argument order, and asks ActionManager for a toolbar
     * laid out horizontally when the flag is true and vertically otherwise, with "unknown" as its
     * place string; an empty array yields an empty toolbar.
     */
    @NotNull
    private static JComponent createActionsToolbar(boolean horizontal, AnAction... actions) {
        DefaultActionGroup actionGroup = new DefaultActionGroup();
        AnAction[] actionArray = actions;
        int count = actions.length;

        for(int i = 0; i < count; ++i) {
            AnAction action = actionArray[i];
            actionGroup.addAction(action);
        }

        ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("unknown", actionGroup, horizontal);
        JComponent component = toolbar.getComponent();
        if (component == null) {
            throw new IllegalStateException("@NotNull method com/jetbrains/php/ui/PhpUiUtil.createActionsToolbar must not return null");
        } else {
            return component;
        }
    }

    /**
     * Horizontal layout of createActionsToolbar; the varargs may be empty but not null.
     */
    @NotNull
    public static JComponent createHorizontalActionsToolbar(@NotNull AnAction... actions) {
        if (actions == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.createHorizontalActionsToolbar must not be null");
        } else {
            JComponent component = createActionsToolbar(true, actions);
            if (component == null) {
                throw new IllegalStateException("@NotNull method com/jetbrains/php/ui/PhpUiUtil.createHorizontalActionsToolbar must not return null");
            } else {
                return component;
            }
        }
    }

    /**
     * Vertical layout of createActionsToolbar, otherwise identical to the horizontal variant.
     */
    @NotNull
    public static JComponent createVerticalActionsToolbar(@NotNull AnAction... actions) {
        if (actions == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/ui/PhpUiUtil.createVerticalActionsToolbar must not be null");
        } else {
            JComponent component = createActionsToolbar(false, actions);
            if (component == null) {
                throw new IllegalStateException("@NotNull method com/jetbrains/php/ui/PhpUiUtil.createVerticalActionsToolbar must not return null");
            } else {
                return component;
            }
        }
    }

  /**
   * Looks up the action registered under the given id and returns the text of its first keyboard
   * shortcut from the keymap.
   */
  public static String getShortcutTextByActionName(@NotNull String actionName) {
    return KeymapUtil.getFirstKeyboardShortcutText(ActionManager.getInstance().getAction(actionName));
  }

    /**
     * Works like the project overload, except that the phpinfo dialog is shown relative to the
     * given component and both runnable and enabled check are written as lambdas.
     */
    @NotNull
    public static AnActionButton createShowPhpInfoAction(@NotNull final javax.swing.JComponent parent,
                                                         @NotNull final NullableComputable<PhpInfo> runnable,
                                                         @NotNull NullableComputable<PhpInfo> isEnabledComputable) {
        return createSimpleAction("Show phpinfo", UIUtil.getBalloonInformationIcon(), () -> {
            PhpInfo phpInfo = runnable.compute();
            if (phpInfo != null) {
                com.jetbrains.php.config.phpInfo.PhpInfoDialog.show(parent, phpInfo);
            }
        }, () -> isEnabledComputable.compute() != null);
    }
}
