/*
 * Collects the messages parsed from a quality tool's output for one file and decides how each is
 * highlighted. Subclasses implement parseLine for each output line and done at the end, and add
 * results through addMessage. That method applies text substitutions, maps severity to a display
 * level and stops storing after myMaxMessages, adding one overflow notice with a Configure quick
 * fix. The latest internal-error message is also kept separately, and callers can set a
 * fatal-error flag.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolMessageProcessor {
  private final List<QualityToolMessage> myMessages;
  /**
   * Cap on stored messages; the list can reach one more than this because of the overflow notice.
   */
  private final int myMaxMessages;
  private QualityToolMessage internalErrorMessage;
  private final Map<String, String> mySubstitutions;
  private boolean myFatalError;
  /**
   * Used when severityToDisplayLevel returns null; stays WARNING unless the inspection profile
   * gives another level.
   */
  private HighlightDisplayLevel myDefaultHighlightDisplayLevel;

  protected QualityToolMessageProcessor(int maxMessages) {
    myMessages = new ArrayList<>();
    mySubstitutions = new HashMap<>();
    myFatalError = false;
    myDefaultHighlightDisplayLevel = HighlightDisplayLevel.WARNING;
    myMaxMessages = maxMessages;
  }

  protected QualityToolMessageProcessor(QualityToolAnnotatorInfo info, int maxMessages) {
    myMessages = new ArrayList<>();
    mySubstitutions = new HashMap<>();
    myFatalError = false;
    myDefaultHighlightDisplayLevel = HighlightDisplayLevel.WARNING;
    myMaxMessages = maxMessages;
    // On a disposed project the profile is not consulted and the default stays WARNING.
    if (!info.getProject().isDisposed()) {
      // The current inspection profile's level for this inspection and file becomes the fallback
      // display level.
      final InspectionProfile inspectionProfile = InspectionProjectProfileManager.getInstance(info.getProject()).getCurrentProfile();
      final HighlightDisplayKey displayKey = HighlightDisplayKey.find(info.getInspection().getID());
      myDefaultHighlightDisplayLevel = inspectionProfile.getErrorLevel(displayKey, info.getPsiFile());
    }
  }


  public abstract void parseLine(String line);

  public abstract void done() throws QualityToolExecutionException;

  @Nullable
  protected String getMessagePrefix() {
    return null;
  }

  /**
   * Later calls with the same sample overwrite the earlier replacement; substitutions only affect
   * messages added afterwards.
   */
  public final void addSubstitution(String sample, String replacement) {
    this.mySubstitutions.put(sample, replacement);
  }

  @Nullable
  public final List<QualityToolMessage> getMessages() {
    return myMessages;
  }

  public int getMessageCount() {
    return myMessages.size();
  }


  /**
   * Goes through addMessage, so internal messages count toward the cap like any other.
   */
  public final void addInternalMessage(int line, String messageText) {
    addMessage(new QualityToolMessage(
      this,
      line,
      QualityToolMessage.Severity.INTERNAL_ERROR,
      messageText
    ));
  }

  protected void addMessage(QualityToolMessage message) {
    // Recorded before the cap check, so an internal error is remembered even when the list is
    // already full.
    if (message.isInternalError()) {
      internalErrorMessage = message;
    }

    // With myMaxMessages = 3, the first three messages are stored, the fourth call adds the
    // overflow notice instead (size 4), and later ones are dropped because the size is neither
    // below nor equal to 3.
    if (this.myMessages.size() < myMaxMessages) {
      for (String sample : this.mySubstitutions.keySet()) {
        // The check uses getMessageText, which includes any prefix, while substitute edits only
        // the raw text; samples are tried in HashMap order.
        if (message.getMessageText().contains(sample)) {
          message.substitute(sample, this.mySubstitutions.get(sample));
        }
      }

      final HighlightDisplayLevel displayLevel = severityToDisplayLevel(message.getSeverity());
      message.setDisplayLevel(displayLevel != null ? displayLevel : myDefaultHighlightDisplayLevel);
      this.myMessages.add(message);
    }
    else if (this.myMessages.size() == myMaxMessages) {
      // The overflow notice reuses the line of the last stored message so it appears next to the
      // reported problems.
      final QualityToolMessage lastMessage = this.myMessages.get(this.myMessages.size() - 1);
      final QualityToolMessage errorMessage = new QualityToolMessage(
        this, lastMessage.getLineNum(),
        QualityToolMessage.Severity.INTERNAL_ERROR,
        "Too many messages per file, only first " + this.myMaxMessages + " errors/warnings are shown."
      );
      errorMessage.setQuickFix(myConfigureFix);

      this.myMessages.add(errorMessage);
    }
  }

  @Nullable
  protected abstract HighlightDisplayLevel severityToDisplayLevel(@NotNull QualityToolMessage.Severity severity);

  @NotNull
  protected abstract String getQuickFixFamilyName();

  @Nullable
  protected abstract Configurable getToolConfigurable(@NotNull Project project);

  /**
   * Quick fix attached to the overflow notice: it opens the tool's settings when the subclass
   * supplies a Configurable, then restarts the daemon so the file is analyzed again.
   */
  private final IntentionAction myConfigureFix = new IntentionAction() {
    @Override
    @NotNull
    public String getText() {
      return "Configure";
    }

    @Override
    @NotNull
    public String getFamilyName() {
      return getQuickFixFamilyName();
    }

    @Override
    public boolean isAvailable(@NotNull final Project project, final Editor editor, final PsiFile file) {
      return true;
    }

    @Override
    public void invoke(@NotNull final Project project, final Editor editor, final PsiFile file) throws IncorrectOperationException {
      final Configurable toolConfigurable = getToolConfigurable(project);
      if (toolConfigurable != null) {
        ShowSettingsUtil.getInstance().editConfigurable(project, toolConfigurable);
        DaemonCodeAnalyzer.getInstance(project).restart();
      }
    }

    @Override
    public boolean startInWriteAction() {
      return false;
    }
  };

  /**
   * Latest internal-error message passed to addMessage, or null if none.
   */
  public QualityToolMessage getInternalErrorMessage() {
    return internalErrorMessage;
  }

  public void setFatalError() {
    this.myFatalError = true;
  }

  public boolean isFatalError() {
    return myFatalError;
  }
}
