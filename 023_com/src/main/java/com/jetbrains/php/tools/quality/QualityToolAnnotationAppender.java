/*
 * Turns the messages of a quality tool run into editor annotations on one file and hands each one
 * to an AnnotationTarget. apply walks the processor's message list and feeds every message to
 * addAnnotation, which maps the message's line and column to a document range. A per-line counter
 * in myMessageCounts persists across calls and limits how many annotations one line gets, so one
 * appender should serve one file's results. Internal errors skip the range logic and go to the
 * target's file-level method instead.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QualityToolAnnotationAppender {
  private final static int INITIAL_MESSAGE_COUNTERS_CAPACITY = 100;
  /**
   * Messages 1 to 5 on a line show their own text, the 6th is replaced by a single overflow
   * notice, and any later ones are dropped.
   */
  private final static int MAX_MESSAGES_PER_LINE = 6;
  private final PsiFile myFile;
  private final AnnotationTarget myTarget;
  /**
   * Maps a 0-based line index to the number of messages seen on it so far, counting internal
   * errors and out-of-range lines too.
   */
  private final HashMap<Integer, Integer> myMessageCounts;
  private static final Logger LOG = Logger.getInstance(QualityToolAnnotationAppender.class);

  public QualityToolAnnotationAppender(PsiFile file, @NotNull AnnotationTarget target) {
    myMessageCounts = new HashMap<>(INITIAL_MESSAGE_COUNTERS_CAPACITY);
    myFile = file;
    myTarget = target;
  }

  public void apply(QualityToolMessageProcessor annotationResult) {
    if (annotationResult == null) {
      return;
    }

    List<QualityToolMessage> messageList = annotationResult.getMessages();
    if (messageList != null) {
      for (QualityToolMessage message : annotationResult.getMessages()) {
        addAnnotation(message);
      }
    }
  }

  public void addAnnotation(QualityToolMessage message) {
    final Document doc = PsiDocumentManager.getInstance(myFile.getProject()).getDocument(myFile);
    if (doc == null) {
      return;
    }

    final int lineNum = message.getLineNum() - 1;
    Integer messageCount = myMessageCounts.get(lineNum);
    if (messageCount == null) {
      messageCount = new Integer(0);
    }

    // The count goes up before the internal-error and range checks, so those messages still use up
    // the line's quota.
    messageCount++;
    myMessageCounts.put(lineNum, messageCount);
    if (message.isInternalError()) {
      myTarget.creteInternalErrorAnnotation(myFile, message.getMessageText(), message.getQuickFix());
      return;
    }

    if (lineNum >= 0 && lineNum < doc.getLineCount()) {
      // compute the start and end offsets
      int startOffset = doc.getLineStartOffset(lineNum) + message.column;
      // With a positive length the range covers exactly that many characters, e.g. line start 40,
      // column 4 and length 3 give 44 to 47; with length 0 or less it runs to the end of the line.
      int endOffset = (message.length > 0 ? (startOffset + message.length) : doc.getLineEndOffset(lineNum));
      TextRange range = new TextRange(startOffset, endOffset);
      String messageText;
      // Example: the 6th message on a line is shown as the overflow notice, and the 7th returns
      // without creating an annotation.
      if (messageCount <= MAX_MESSAGES_PER_LINE) {
        messageText = (messageCount < MAX_MESSAGES_PER_LINE ? message.getMessageText() : "Too many messages per line...");
      }
      else {
        return;
      }
      myTarget.createAnnotation(message.getDisplayLevel(), range, messageText);
    }
    else {
      // Messages before the first line or beyond the last line are logged and skipped, not annotated.
      LOG.warn("Line number " + lineNum + " exceeds document line count " + doc.getLineCount() + ", file: " + myFile.getVirtualFile().getPath());
    }
  }

  interface AnnotationTarget {
    void createAnnotation(HighlightDisplayLevel severity, TextRange rangeInElement, String messageText);

    void creteInternalErrorAnnotation(@NotNull PsiFile file, @NotNull String message, @Nullable IntentionAction quickFix);
  }
}
