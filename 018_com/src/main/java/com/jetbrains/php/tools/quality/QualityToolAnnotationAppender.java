/*
 * Turns the messages of a quality tool's output into editor annotations that cover the whole line
 * each message names, through the AnnotationTarget callback. A per-line counter, kept for the life
 * of the appender, limits how many annotations one line gets. Internal-error messages skip the
 * limit and mark only the line's last character.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.HashMap;

import org.jetbrains.annotations.NotNull;

public class QualityToolAnnotationAppender {
  private static final int INITIAL_MESSAGE_COUNTERS_CAPACITY = 100;
  /**
   * With 6, messages 1 to 5 on a line show their own text, the 6th shows a "too many" notice, and
   * later ones are dropped.
   */
  private static final int MAX_MESSAGES_PER_LINE = 6;
  
  private final PsiFile myFile;
  private final AnnotationTarget myTarget;
  /**
   * Keyed by zero-based line; it is never cleared, so counts add up across every apply and
   * addAnnotation call on this instance.
   */
  private HashMap<Integer, Integer> myMessageCounts;

  public QualityToolAnnotationAppender(PsiFile file, @NotNull AnnotationTarget target) {
    myMessageCounts = new HashMap<Integer, Integer>(INITIAL_MESSAGE_COUNTERS_CAPACITY);
    myFile = file;
    myTarget = target;
  }

  /**
   * A null result adds nothing.
   */
  public void apply(QualityToolMessageProcessor annotationResult) {
    if (annotationResult == null) {
      return;
    }

    for (QualityToolMessage message: annotationResult.getMessages()) {
      addAnnotation(message);
    }
  }

  public void addAnnotation(final QualityToolMessage message) {
    final Document doc = PsiDocumentManager.getInstance(myFile.getProject()).getDocument(myFile);
    if (doc == null) {
      return;
    }

    // Tool messages use one-based lines; the document uses zero-based.
    final int lineNum = message.getLineNum() - 1;
    if (lineNum < 0 || (lineNum > 0 && lineNum >= doc.getLineCount())) {
      return;
    }
    
    // Counted before the internal-error branch, so internal errors also use up a line's quota for
    // later messages.
    Integer messageCount = myMessageCounts.get(lineNum);
    if (messageCount == null) {
      messageCount = new Integer(0);
    }

    messageCount++;
    myMessageCounts.put(lineNum, messageCount);

    // Line numbers outside the document were skipped above, so these offset calls stay in range.
    final int startOffset = doc.getLineStartOffset(lineNum);
    final int endOffset = doc.getLineEndOffset(lineNum);
    final TextRange range = new TextRange(startOffset, endOffset);

    if (message.isInternalError()) {
      // Marks only the last character of the line. On an empty line this gives an empty range at
      // the line start.
      TextRange errRange = new TextRange(Math.max(startOffset, endOffset - 1), endOffset);
      myTarget.createAnnotation(HighlightDisplayLevel.ERROR, errRange, message.getMessageText());
      return;
    }

    // Example: the 7th message on a line gets a count of 7, which is over 6, so no annotation is
    // made.
    if (messageCount > MAX_MESSAGES_PER_LINE) {
      return;
    }

    final String messageText = (messageCount < MAX_MESSAGES_PER_LINE) ? message.getMessageText() : "Too many messages per line...";
    myTarget.createAnnotation(message.getDisplayLevel(), range, messageText);
  }

  /**
   * Implemented by the caller to turn a severity, range and text into a real annotation.
   */
  interface AnnotationTarget {
    void createAnnotation(HighlightDisplayLevel severity,
                          final TextRange range,
                          final String messageText);
  }
}
