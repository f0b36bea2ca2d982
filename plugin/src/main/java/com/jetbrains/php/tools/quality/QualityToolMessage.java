/*
 * One problem reported by a quality tool: a line number or a text range, a severity, editable
 * text, a display level and at most one quick fix. Parsers create these and pass them to
 * QualityToolMessageProcessor.addMessage, which sets the display level and can rewrite the text
 * through substitute. getMessageText asks the owning processor for its prefix on every call.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.util.TextRange;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class QualityToolMessage {
  /**
   * INTERNAL_ERROR marks failures of the tool run itself; the processor tracks these and uses them
   * for its overflow notice.
   */
  public enum Severity {
    INTERNAL_ERROR, ERROR, WARNING
  }

  private final int lineNum;
  public int column;
  public int length;
  private StringBuilder messageText;
  private final QualityToolMessageProcessor messageProcessor;
  @NotNull
  private final Severity severity;

  @NotNull
  private HighlightDisplayLevel displayLevel = HighlightDisplayLevel.ERROR;

  private IntentionAction quickFix;
  /** Where the message points in the file when the tool reports offsets; null for a line-only message. */
  private TextRange textRange;

  @NotNull
  public HighlightDisplayLevel getDisplayLevel() {
    return displayLevel;
  }

  public void setDisplayLevel(@NotNull HighlightDisplayLevel displayLevel) {
    this.displayLevel = displayLevel;
  }

  public QualityToolMessage(QualityToolMessageProcessor messageProcessor, int lineNum, Severity severity, String messageText) {
    this.lineNum = lineNum;
    // A null severity becomes WARNING.
    this.severity = ObjectUtils.notNull(severity, Severity.WARNING);
    this.messageText = new StringBuilder(messageText);
    this.messageProcessor = messageProcessor;
  }

  public QualityToolMessage(QualityToolMessageProcessor messageProcessor, TextRange textRange, Severity severity,
                            String messageText, IntentionAction quickFix) {
    this(messageProcessor, 0, severity, messageText);
    this.textRange = textRange;
    this.quickFix = quickFix;
  }

  /** Tools report severity as a word; "WARNING" (any case) is a warning, any other word an error. */
  public QualityToolMessage(QualityToolMessageProcessor messageProcessor, int lineNum, String severity, String messageText) {
    this(messageProcessor, lineNum, "WARNING".equalsIgnoreCase(severity) ? Severity.WARNING : Severity.ERROR, messageText);
  }

  public QualityToolMessage(QualityToolMessageProcessor messageProcessor, int lineNum, Severity severity,
                            String messageText, IntentionAction @NotNull [] quickFixes) {
    this(messageProcessor, lineNum, severity, messageText);
    // Only the first quick fix is kept; an empty array leaves none.
    this.quickFix = quickFixes.length > 0 ? quickFixes[0] : null;
  }

  public QualityToolMessage(QualityToolMessageProcessor messageProcessor, TextRange textRange, Severity severity,
                            String messageText, IntentionAction @NotNull [] quickFixes) {
    this(messageProcessor, textRange, severity, messageText, quickFixes.length > 0 ? quickFixes[0] : null);
  }

  public TextRange getTextRange() {
    return textRange;
  }

  /**
   * Joins continuation text with one space after trimming it, so "Missing" plus "  doc " gives
   * "Missing doc"; no leading space is added when the text is still empty.
   */
  public void append(String messageText) {
    if (this.messageText.length() > 0) {
      this.messageText.append(' ');
    }
    this.messageText.append(messageText.trim());
  }

  public int getLineNum() {
    return lineNum;
  }

  public String getMessageText() {
    // The prefix is fetched on each call rather than stored, so it always reflects the processor's
    // current value.
    String prefix = this.messageProcessor.getMessagePrefix();

    return prefix == null ? this.messageText.toString() : prefix + ": " + this.messageText;
  }

  public boolean isInternalError() {
    return Severity.INTERNAL_ERROR.equals(this.severity);
  }

  /**
   * Replaces every occurrence of sample; the builder is rebuilt only when the sample is present.
   */
  public void substitute(String sample, String replacement) {
    String messageString = messageText.toString();
    if (messageString.contains(sample)) {
      messageText = new StringBuilder(messageString.replace(sample, replacement));
    }
  }

  @NotNull
  public Severity getSeverity() {
    return severity;
  }

  public IntentionAction getQuickFix() {
    return quickFix;
  }

  public void setQuickFix(IntentionAction quickFix) {
    this.quickFix = quickFix;
  }
}
