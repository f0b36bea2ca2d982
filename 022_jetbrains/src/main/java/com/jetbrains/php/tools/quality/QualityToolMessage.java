/*
 * Holds one diagnostic from a quality tool run: a line, a severity and mutable text, plus the
 * highlight level and optional quick fix that QualityToolMessageProcessor assigns later. append
 * builds the text and substitute rewrites it, and getMessageText adds the processor's prefix when
 * there is one.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.intention.IntentionAction;

import org.jetbrains.annotations.NotNull;

public class QualityToolMessage {
  public enum Severity {
    INTERNAL_ERROR,
    ERROR,
    WARNING
  }

  private int lineNum;
  public int column;
  public int length;
  private StringBuilder messageText;
  private final QualityToolMessageProcessor messageProcessor;
  @NotNull private final Severity severity;
  /**
   * Stays ERROR until the processor sets a level in addMessage; the setter is package-private.
   */
  @NotNull private HighlightDisplayLevel displayLevel = HighlightDisplayLevel.ERROR;
  private IntentionAction quickFix;

  @NotNull
  public HighlightDisplayLevel getDisplayLevel() {
    return displayLevel;
  }

  void setDisplayLevel(@NotNull HighlightDisplayLevel displayLevel) {
    this.displayLevel = displayLevel;
  }

  public QualityToolMessage(QualityToolMessageProcessor messageProcessor, int lineNum, Severity severity, String messageText) {
    this.lineNum = lineNum;
    // A null severity becomes WARNING.
    this.severity = severity != null ? severity : Severity.WARNING;
    this.messageText = new StringBuilder(messageText);
    this.messageProcessor = messageProcessor;
  }

  public void append(String messageText) {
    // Pieces are trimmed and joined with one space, so "Unused" followed by "  variable $x " gives
    // "Unused variable $x". No space is added while the text is still empty.
    if (this.messageText.length() > 0) {
      this.messageText.append(' ');
    }
    this.messageText.append(messageText.trim());
  }

  public int getLineNum() {
    return lineNum;
  }

  public String getMessageText() {
    final String prefix = messageProcessor.getMessagePrefix();
    // A prefix "P" with the text "t" gives "P: t"; without a prefix the raw text is returned.
    return prefix == null ? messageText.toString() : prefix + ": " + messageText;
  }

  public boolean isInternalError() {
    return Severity.INTERNAL_ERROR.equals(severity);
  }

  public void substitute(String sample, String replacement) {
    final String messageString = messageText.toString();
    if (messageString.contains(sample)) {
      // Every occurrence is replaced and the builder is rebuilt from the result.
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
