/*
 * Writes one Composer log message into a console, part by part: the constructor prints the message
 * id and an optional settings marker, printCommand prints the command and registers how to rerun
 * it, printOutputPart streams process output, and printSummary prints the closing summary line,
 * may raise an IDE notification, and detaches. Every print passes the modality state fixed at
 * construction. A builder is single-use, because printSummary ends with detach, which clears the
 * console reference. SummaryMessage holds summary text mixed with file links and renders it either
 * as console text with hyperlinks or as plain text for a notification.
 */
package com.jetbrains.php.composer.actions.log;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigurable;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.ComposerCommandExecutor;
import com.jetbrains.php.composer.actions.log.lang.highlighter.ComposerLogHighlighter;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.testFramework.PhpTestFrameworksConfigurable;
import com.jetbrains.php.ui.PhpSingleConfigurableEditor;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerLogMessageBuilder {
  private static final Logger LOG = Logger.getInstance(ComposerLogMessageBuilder.class);

  /**
   * Id of this message. printCommand also uses it as the key for rerun data, so the gutter marker
   * for this message can find its executor.
   */
  private final ComposerLogService.MessageId myId;
  /**
   * Not final because detach sets it to null. Every print method dereferences it, so none of them
   * may be called once the builder is detached.
   */
  private ComposerLogConsoleViewInterface myConsole;
  @Nullable
  private final ModalityState myModalityState;

  /**
   * Settings pages a message can link to. Each constant carries a one-character id that the
   * constructor prints after the message id. findById maps that character back to the constant,
   * and the constant's show method opens the matching settings UI.
   */
  public enum Settings {
    COMPOSER("\u2000") {
      @Override
      public void show(final @NotNull Project project) {
        new PhpSingleConfigurableEditor(project, new ComposerConfigurable(project, false)).showAndGet();
      }
    },
    PHP("\u2001") {
      @Override
      public void show(@NotNull Project project) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, PhpProjectConfigurable.class);
      }
    },
    DIRECTORIES("\u2002") {
      @Override
      public void show(@NotNull Project project) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, "Directories");
      }
    },
    TEST_FRAMEWORKS("\u2003") {
      @Override
      public void show(@NotNull Project project) {
        PhpUiUtil.editConfigurable(project, new PhpTestFrameworksConfigurable(project));
      }
    },
    PHING("\u2004") {
      @Override
      public void show(@NotNull Project project) {
        PhpUiUtil.editConfigurable(project, new com.jetbrains.php.phing.ui.PhingConfigurable(project));
      }
    },
    MESS_DETECTOR("\u2007") {
      @Override
      public void show(@NotNull Project project) {
        PhpUiUtil.editConfigurable(project, com.jetbrains.php.tools.quality.messDetector.MessDetectorQualityToolType.INSTANCE.getToolConfigurable(project));
      }
    },
    CODE_SNIFFER("\u2008") {
      @Override
      public void show(@NotNull Project project) {
        PhpUiUtil.editConfigurable(project, com.jetbrains.php.tools.quality.phpcs.PhpCSQualityToolType.INSTANCE.getToolConfigurable(project));
      }
    },
    CS_FIXER("\u2009") {
      @Override
      public void show(@NotNull Project project) {
        PhpUiUtil.editConfigurable(project, com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerQualityToolType.INSTANCE.getToolConfigurable(project));
      }
    },
    LARAVEL_PINT("\u200A") {
      @Override
      public void show(@NotNull Project project) {
        PhpUiUtil.editConfigurable(project, com.jetbrains.php.tools.quality.laravelPint.LaravelPintQualityToolType.INSTANCE.getToolConfigurable(project));
      }
    };

    private final String myId;

    Settings(final String id) {
      myId = id;
    }

    public String getId() {
      return myId;
    }

    public abstract void show(@NotNull Project project);

    /**
     * Returns the constant whose id equals the given string exactly. Returns null for a null id or
     * when no constant matches.
     */
    @Nullable
    public static Settings findById(final String id) {
      if (id == null) {
        return null;
      }
      for (Settings settings : values()) {
        if (settings.getId().equals(id)) {
          return settings;
        }
      }
      return null;
    }
  }

  /**
   * The message id is printed first, so every later part of the message follows it in the console.
   * When settings is given, a separator string and then the settings' one-character id are printed
   * as further ID parts.
   */
  ComposerLogMessageBuilder(final @NotNull ComposerLogService.MessageId id,
                            @Nullable final Settings settings,
                            final @NotNull ComposerLogConsoleViewInterface console,
                            @Nullable ModalityState modalityState) {
    myId = id;
    myConsole = console;
    myModalityState = modalityState;
    myConsole.print(ComposerLogConsoleViewInterface.MessagePart.ID, myId.getTextPart(), ComposerLogHighlighter.DEFAULT_CONTENT_TYPE, myModalityState);
    if (settings != null) {
      myConsole.print(ComposerLogConsoleViewInterface.MessagePart.ID, " \u2006", ComposerLogHighlighter.DEFAULT_CONTENT_TYPE, myModalityState);
      myConsole.print(ComposerLogConsoleViewInterface.MessagePart.ID, settings.myId, ComposerLogHighlighter.DEFAULT_CONTENT_TYPE, myModalityState);
    }
  }

  /**
   * Prints the command as a command part. Only when both executorGenerator and project are
   * non-null is the generator stored in the project's ComposerLogService under this message's id,
   * so the command can be rerun later. Returns this for chaining.
   */
  public ComposerLogMessageBuilder printCommand(final @NotNull String command,
                                                final @Nullable ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> executorGenerator,
                                                final @Nullable Project project) {
    myConsole
      .print(ComposerLogConsoleViewInterface.MessagePart.COMMAND, command, ComposerLogHighlighter.SUCCESSFUL_COMMAND_CONTENT_TYPE, myModalityState);
    if (executorGenerator != null && project != null) {
      ComposerLogService.getInstance(project).putRerunData(myId, executorGenerator);
    }
    return this;
  }

  /**
   * Converts the process output key, such as stdout or stderr, into a console content type, so
   * each chunk keeps its stream's styling.
   */
  public void printOutputPart(final String text, final Key outputType) {
    final ConsoleViewContentType consoleViewType = ConsoleViewContentType.getConsoleViewType(outputType);
    myConsole.print(ComposerLogConsoleViewInterface.MessagePart.OUTPUT, text, consoleViewType, myModalityState);
  }

  /**
   * Shorthand for a successful summary with no notification and no project. It still scrolls the
   * console and detaches the builder.
   */
  public void printSummary(final String text) {
    printSummary(text, true, false, null, null);
  }

  /**
   * Creates a single-line summary reporting result of the operation.
   *
   * @param text                     the  message
   * @param success                  true - successful summary, false - failure message
   * @param showInEventLog           true if the notification should be shown
   * @param notificationType         notification type
   * @param project                  the project needed for the "Show in log" action
   */
  public void printSummary(final String text,
                           boolean success,
                           final boolean showInEventLog,
                           NotificationType notificationType,
                           final Project project) {
    printSummary(new SummaryMessage(text), success, showInEventLog, notificationType, project);
  }

  /**
   * Prints the summary and then decides on a notification. A notification is sent only when
   * showInEventLog is true and either the type is ERROR or the console is not currently shown; for
   * example, a WARNING with the console visible is only printed. A null type falls back to
   * INFORMATION, which can happen only on the console-hidden path.
   */
  public void printSummary(final SummaryMessage text,
                           boolean success,
                           final boolean showInEventLog,
                           NotificationType notificationType,
                           final Project project) {
    text.printToConsole(myConsole, success, project, myModalityState);

    if (showInEventLog && (notificationType == NotificationType.ERROR || !myConsole.isShown())) {
      // A project is required here, because the notification is posted to it and the log action
      // looks up its service.
      LOG.assertTrue(project != null);
      notificationType = notificationType == null ? NotificationType.INFORMATION : notificationType;
      // The action reopens the log console positioned at this message's id.
      final AnAction logAction = new DumbAwareAction("Show in log") {
        @Override
        public void actionPerformed(AnActionEvent e) {
          ComposerLogService.getInstance(project).getConsoleView().show(myId);
        }
      };
      final Notification notification = new Notification(ComposerUtils.COMPOSER_GROUP_DISPLAY_ID, PhpBundle
        .message("framework.composer"), text.forNotification(), notificationType);
      notification.addAction(logAction);
      Notifications.Bus.notify(notification, project);
    }
    // Scrolling and detaching run on every path, so each summary closes its message whether or not
    // a notification was sent.
    myConsole.scrollToEnd();
    detach();
  }

  /**
   * Releases the console's hold on this builder and drops the reference, so the builder cannot
   * print again.
   */
  public void detach() {
    myConsole.detach();
    myConsole = null;
  }

  /**
   * Ordered summary parts. A pair with a null file is plain text; a pair with a file is a link
   * whose text is the file's presentable path.
   */
  public static class SummaryMessage {

    private final List<Pair<String, VirtualFile>> myElements = new ArrayList<>();

    public SummaryMessage() {
    }

    public SummaryMessage(final String text) {
      appendText(text);
    }

    public SummaryMessage appendText(final String text) {
      myElements.add(Pair.create(text, null));
      return this;
    }

    /**
     * The link text is computed now from the file and project. The file itself is kept so
     * printToConsole can build the hyperlink from it.
     */
    public SummaryMessage appendLink(final VirtualFile file, final Project project) {
      final String path = ComposerUtils.getPresentablePath(file, project);
      myElements.add(Pair.create(path, file));
      return this;
    }

    /**
     * Both the message part and the colour depend on success. Text parts are printed plainly, and
     * file parts become hyperlinks that open the file in the given project. A trailing newline
     * ends the summary line, so one line is written even when there are no parts.
     */
    public void printToConsole(final ComposerLogConsoleViewInterface console,
                               final boolean success,
                               final Project project,
                               final ModalityState modalityState) {
      final ComposerLogConsoleViewInterface.MessagePart contentType =
        success ? ComposerLogConsoleViewInterface.MessagePart.SUCCESS_SUMMARY : ComposerLogConsoleViewInterface.MessagePart.FAILURE_SUMMARY;
      final ConsoleViewContentType viewContentType =
        success ? ComposerLogHighlighter.SUCCESSFUL_SUMMARY_TEXT_CONTENT_TYPE : ComposerLogHighlighter.FAILED_SUMMARY_TEXT_CONTENT_TYPE;
      for (Pair<String, VirtualFile> element : myElements) {
        if (element.getSecond() == null) {
          console.print(contentType, element.getFirst(), viewContentType, modalityState);
        } else {
          OpenFileHyperlinkInfo hyperlinkInfo = new OpenFileHyperlinkInfo(new OpenFileDescriptor(project, element.getSecond()));
          console.printHyperlink(contentType, element.getFirst(), hyperlinkInfo, modalityState);
        }
      }
      console.print(contentType, "\n", viewContentType, modalityState);
    }

    /**
     * Concatenates every part's text, link paths included, with no hyperlinks and no trailing
     * newline. A message with no parts yields an empty string.
     */
    public String forNotification() {
      final StringBuilder stringBuilder = new StringBuilder();
      for (Pair<String, VirtualFile> element : myElements) {
        stringBuilder.append(element.getFirst());
      }
      return stringBuilder.toString();
    }
  }
}
