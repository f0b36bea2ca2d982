/*
 * Collects the messages produced while parsing a quality tool's output line by line. A subclass
 * implements parseLine and done and passes its results to addMessage. addMessage keeps up to
 * myMaxMessages messages, applies the registered text substitutions and sets each highlight level
 * from the subclass mapping or a default level. When the limit is reached, one extra
 * internal-error notice with a Configure quick fix is appended and all later messages are dropped.
 * createBufferingProcessor returns a processor that joins all output into a single internal
 * message.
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
  private final List<QualityToolMessage> myMessages = new ArrayList<QualityToolMessage>();
  private final int myMaxMessages;
  private QualityToolMessage internalErrorMessage;
  /**
   * Maps sample text to its replacement for every accepted message. Because it is a HashMap, the
   * order is unspecified when samples overlap.
   */
  private final Map<String, String> mySubstitutions = new HashMap<String, String>();
  private boolean myFatalError = false;
  /**
   * Used when severityToDisplayLevel returns null. It is WARNING unless the profile-based
   * constructor replaces it.
   */
  private HighlightDisplayLevel myDefaultHighlightDisplayLevel = HighlightDisplayLevel.WARNING;

  protected QualityToolMessageProcessor(int maxMessages) {
    myMaxMessages = maxMessages;
  }

  /**
   * One Configure action is shared by this processor's overflow notices. As an inner class it
   * calls this processor's getQuickFixFamilyName and getToolConfigurable.
   */
  private final IntentionAction myConfigureFix = new ConfigureFix();

  protected QualityToolMessageProcessor(QualityToolAnnotatorInfo info, int maxMessages) {
    myMaxMessages = maxMessages;
    final InspectionProfile inspectionProfile = InspectionProjectProfileManager.getInstance(info.getProject()).getInspectionProfile();
    final HighlightDisplayKey displayKey = HighlightDisplayKey.find(info.getInspection().getID());
    // The level comes from the project's current inspection profile, looked up by this
    // inspection's id for the file being checked.
    myDefaultHighlightDisplayLevel = inspectionProfile.getErrorLevel(displayKey, info.getPsiFile());
  }

  public abstract void parseLine(String line);

  public abstract void done();

  @Nullable
  protected String getMessagePrefix() {
    return null;
  }

  public final void addSubstitution(String sample, String replacement) {
    mySubstitutions.put(sample, replacement);
  }

  @Nullable
  public final List<QualityToolMessage> getMessages() {
    // Returns the live list, not a copy.
    return myMessages;
  }

  public int getMessageCount() {
    return myMessages.size();
  }

  public final void addInternalMessage(int line, String messageText) {
    addMessage(new QualityToolMessage(this, line, QualityToolMessage.Severity.INTERNAL_ERROR, messageText));
  }

  protected void addMessage(final QualityToolMessage message) {
    if (message.isInternalError()) {
      // An internal error is remembered even when the limit drops it, and a later one replaces an
      // earlier one.
      internalErrorMessage = message;
    }
    // With a limit of 2, the first two messages are stored. The third adds the notice instead,
    // making the size 3, and from the fourth on neither branch matches.
    if (myMessages.size() < myMaxMessages) {
      for (String sample : mySubstitutions.keySet()) {
        if (message.getMessageText().contains(sample)) {
          message.substitute(sample, mySubstitutions.get(sample));
        }
      }
      final HighlightDisplayLevel displayLevel = severityToDisplayLevel(message.getSeverity());
      message.setDisplayLevel(displayLevel != null ? displayLevel : myDefaultHighlightDisplayLevel);
      myMessages.add(message);
    }
    else if (myMessages.size() == myMaxMessages) {
      // The notice reuses the line number of the last stored message.
      final QualityToolMessage lastMessage = myMessages.get(myMessages.size() - 1);
      final QualityToolMessage errorMessage = new QualityToolMessage(this, lastMessage.getLineNum(),
              QualityToolMessage.Severity.INTERNAL_ERROR,
              "Too many messages per file, only first " + myMaxMessages + " errors/warnings are shown.");
      errorMessage.setQuickFix(myConfigureFix);
      myMessages.add(errorMessage);
    }
  }

  @Nullable
  protected abstract HighlightDisplayLevel severityToDisplayLevel(@NotNull QualityToolMessage.Severity severity);

  @NotNull
  protected abstract String getQuickFixFamilyName();

  @Nullable
  protected abstract Configurable getToolConfigurable(@NotNull Project project);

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
    @NotNull
    public String getText() {
      return "Configure";
    }

    @NotNull
    public String getFamilyName() {
      return getQuickFixFamilyName();
    }

    public boolean isAvailable(@NotNull final Project project, final Editor editor, final PsiFile file) {
      return true;
    }

    public void invoke(@NotNull final Project project, final Editor editor, final PsiFile file) throws IncorrectOperationException {
      // Only when the subclass provides a configurable: the settings are opened, and code analysis
      // is then restarted so highlights reflect any change.
      final Configurable toolConfigurable = getToolConfigurable(project);
      if (toolConfigurable != null) {
        ShowSettingsUtil.getInstance().editConfigurable(project, toolConfigurable);
        DaemonCodeAnalyzer.getInstance(project).restart();
      }
    }

    public boolean startInWriteAction() {
      return false;
    }
  }


  /**
   * The limit of 1 is enough because done adds exactly one message.
   */
  private static final class OutputBufferingProcessor extends QualityToolMessageProcessor {
    private final StringBuilder messageBuf = new StringBuilder();

    public OutputBufferingProcessor() {
      super(1);
    }

    @Override
    public void parseLine(String line) {
      // Lines are concatenated with no separator.
      messageBuf.append(line);
    }

    @Override
    public void done() {
      addInternalMessage(1, messageBuf.toString());
    }

    @Override
    @Nullable
    protected HighlightDisplayLevel severityToDisplayLevel(@NotNull final QualityToolMessage.Severity severity) {
      // Returning null gives the buffered message the default WARNING level.
      return null;
    }

    @Override
    @NotNull
    protected String getQuickFixFamilyName() {
      return "";
    }

    @Override
    @Nullable
    protected Configurable getToolConfigurable(@NotNull final Project project) {
      return null;
    }
  }

  public static QualityToolMessageProcessor createBufferingProcessor() {
    return new OutputBufferingProcessor();
  }
}
