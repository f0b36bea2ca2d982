/*
 * Collects the messages a quality tool run produces for one file, capping how many are kept and
 * giving each a highlight level. Subclasses feed tool output through parseLine and finish with
 * done, adding messages through addMessage. addMessage applies the registered text substitutions,
 * sets the display level from severityToDisplayLevel or the inspection profile, and stores the
 * message. The latest shown internal error and its kind are kept apart for callers, and a fatal
 * flag can be set. When the cap is reached, one extra message carrying a Configure fix closes the
 * list.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolMessageProcessor {
  /**
   * Kind of the most recent internal message, null until addInternalMessage is called.
   */
  private ErrorMessageType myType;

  enum ErrorMessageType {
    TIMEOUT,
    GENERAL
  }

  private final List<QualityToolMessage> myMessages = ContainerUtil.createConcurrentList(new ArrayList<>());
  /**
   * Cap on stored messages. Integer.MAX_VALUE disables it in practice.
   */
  private final int myMaxMessages;
  /**
   * Stays null when the processor is built through the maxMessages-only constructor.
   */
  protected PsiFile myFile;
  private QualityToolMessage internalErrorMessage;

  /**
   * Key-to-replacement pairs applied to the text of each message that gets stored.
   */
  private final Map<String, String> mySubstitutions = new HashMap<>();
  private boolean myFatalError = false;

  /**
   * Used whenever severityToDisplayLevel returns null. It stays WARNING unless the inspection
   * profile supplies a level.
   */
  private HighlightDisplayLevel myDefaultHighlightDisplayLevel = HighlightDisplayLevel.WARNING;

  protected QualityToolMessageProcessor(QualityToolAnnotatorInfo info) {
    // The registry limit applies only once it has been changed from its default; otherwise
    // messages are uncapped.
    this(info, Registry.get("php.quality.tools.messages.limit").isChangedFromDefault()
               ? Registry.intValue("php.quality.tools.messages.limit", Integer.MAX_VALUE)
               : Integer.MAX_VALUE);
  }

  protected QualityToolMessageProcessor(int maxMessages) {
    myMaxMessages = maxMessages;
  }

  /**
   * Field initializers run in every constructor, so each processor gets its own fix, bound to this
   * processor's tool type.
   */
  private final IntentionAction myConfigureFix = new ConfigureFix();

  protected QualityToolMessageProcessor(QualityToolAnnotatorInfo info, int maxMessages) {
    myFile = info.getPsiFile();

    myMaxMessages = maxMessages;
    // The profile is not read for a disposed project, which keeps the WARNING default.
    if (!info.getProject().isDisposed()) {
      myDefaultHighlightDisplayLevel = info.getProfile().getErrorLevel(HighlightDisplayKey.find(getQualityToolType().getInspectionId()), info.getPsiFile());
    }
  }

  public PsiFile getFile() {
    return myFile;
  }

  public ErrorMessageType getType() {
    return myType;
  }

  public boolean processStdErrMessages() {
    return true;
  }

  public boolean processStdErrMessages(StringBuffer error) {
    return true;
  }

  public abstract void parseLine(String text);

  public abstract void done() throws QualityToolExecutionException;

  protected @Nullable @InspectionMessage String getMessagePrefix() {
    return null;
  }

  public final void addSubstitution(String key, String value) {
    mySubstitutions.put(key, value);
  }

  public final @NotNull List<QualityToolMessage> getMessages() {
    return myMessages;
  }

  public int getMessageCount() {
    return myMessages.size();
  }

  public final void addInternalMessage(int lineNumber, final @InspectionMessage String s) {
    addInternalMessage(lineNumber, s, ErrorMessageType.GENERAL);
  }

  public final void addInternalMessage(int lineNumber, final @InspectionMessage String s, ErrorMessageType type) {
    addMessage(new QualityToolMessage(this, lineNumber, QualityToolMessage.Severity.INTERNAL_ERROR, s));
    // The message is added first and its type recorded after; each call overwrites the previous
    // type.
    myType = type;
  }

  protected boolean show(@NotNull String message) {
    return true;
  }

  protected void addMessage(final QualityToolMessage message) {
    // The internal error is remembered even when the cap keeps the message out of the list, and
    // show can veto it by its text.
    if (message.isInternalError() && show(message.getMessageText())) {
      internalErrorMessage = message;
    }
    // With a cap of 3, messages one to three are stored. The fourth call sees size 3 and appends a
    // too-many notice at the last stored message's range, making size 4. Every later call is
    // dropped.
    if (myMessages.size() < myMaxMessages) {
      // Every key found in the text is replaced, in the map's iteration order.
      for (Map.Entry<String, String> entry : mySubstitutions.entrySet()) {
        if (message.getMessageText().contains(entry.getKey())) {
          message.substitute(entry.getKey(), entry.getValue());
        }
      }

      final HighlightDisplayLevel level = severityToDisplayLevel(message.getSeverity());
      message.setDisplayLevel(level != null ? level : myDefaultHighlightDisplayLevel);
      myMessages.add(message);
    }
    else if (myMessages.size() == myMaxMessages) {
      final QualityToolMessage lastMessage = myMessages.get(myMessages.size() - 1);
      final QualityToolMessage errorMessage = new QualityToolMessage(
        this,
        lastMessage.getTextRange(),
        QualityToolMessage.Severity.INTERNAL_ERROR,
        PhpBundle.message("inspection.message.too.many.messages.per.file.only.first.errors.warnings.are.shown", myMaxMessages),
        myConfigureFix
      );
      myMessages.add(errorMessage);
    }
  }

  protected @Nullable HighlightDisplayLevel severityToDisplayLevel(@NotNull QualityToolMessage.Severity severity) {
    return null;
  }

  protected abstract @IntentionFamilyName QualityToolType getQualityToolType();

  /**
   * A processor for plain tool runs that check no file: all output lines are gathered into one
   * internal message, read back with getInternalErrorMessage().
   */
  public static QualityToolMessageProcessor createBufferingProcessor() {
    return new QualityToolMessageProcessor(Integer.MAX_VALUE) {
      private final StringBuilder myBuffer = new StringBuilder();

      @Override
      public void parseLine(String text) {
        // Each line is kept with a trailing newline, so the joined text keeps the tool's line
        // breaks.
        myBuffer.append(text).append('\n');
      }

      @Override
      public void done() {
        // Empty output adds no message, so getInternalErrorMessage stays null.
        if (myBuffer.length() > 0) {
          addInternalMessage(1, myBuffer.toString());
        }
      }

      @Override
      protected QualityToolType getQualityToolType() {
        // No tool type: this processor checks no file and builds no inspection fix.
        return null;
      }
    };
  }

  public QualityToolMessage getInternalErrorMessage() {
    return internalErrorMessage;
  }

  public void setFatalError() {
    myFatalError = true;
  }

  public boolean isFatalError() {
    return myFatalError;
  }

  private class ConfigureFix implements IntentionAction {
    @Override
    public @NotNull String getText() {
      return PhpBundle.message("configure");
    }

    @Override
    public @NotNull String getFamilyName() {
      return getQualityToolType().getDisplayName();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      // Opens the tool's settings page, then restarts the code analyzer so files are analysed
      // again with the new settings.
      final Configurable configurable = QualityToolMessageProcessor.this.getQualityToolType().getToolConfigurable(project);
      ShowSettingsUtil.getInstance().editConfigurable(project, configurable);
      DaemonCodeAnalyzer.getInstance(project).restart();
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project,
                                                         @NotNull Editor editor,
                                                         @NotNull PsiFile file) {
      Configurable configurable = QualityToolMessageProcessor.this.getQualityToolType().getToolConfigurable(project);
      // The preview only shows a line naming the settings page; it does not open it.
      return new IntentionPreviewInfo.Html(PhpBundle.message("show.0.settings.window", configurable.getDisplayName()));
    }

    @Override
    public boolean startInWriteAction() {
      // Runs outside a write action because it opens a settings dialog.
      return false;
    }
  }
}
