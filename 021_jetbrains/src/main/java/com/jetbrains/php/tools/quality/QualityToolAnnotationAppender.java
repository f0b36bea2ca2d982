/*
 * Turns quality tool messages into whole-line annotations on a file and limits how many each line
 * gets. apply passes every message to addAnnotation. addAnnotation counts messages per line in a
 * map that lasts for the life of the appender, so the counts carry across apply calls. Internal
 * errors go on the last character of the line at ERROR level, whatever the count.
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
   * Per line, messages 1 to 5 keep their text, the sixth is replaced by a "too many" note, and
   * later ones are dropped.
   */
  private static final int MAX_MESSAGES_PER_LINE = 6;
  private final PsiFile myFile;
  private final AnnotationTarget myTarget;
  /**
   * Keys are zero-based line indexes and values are the number of messages seen on that line.
   */
  private HashMap<Integer,Integer> myMessageCounts = new HashMap<Integer, Integer>(INITIAL_MESSAGE_COUNTERS_CAPACITY);

  interface AnnotationTarget {
    void createAnnotation(HighlightDisplayLevel level, TextRange range, String message);
  }

  public QualityToolAnnotationAppender(PsiFile file, @NotNull AnnotationTarget target) {
    myFile = file;
    myTarget = target;
  }

  public void apply(QualityToolMessageProcessor annotationResult) {
    if (annotationResult == null) return;
    for(QualityToolMessage message: annotationResult.getMessages()) {
      addAnnotation(message);
    }
  }

  public void addAnnotation(QualityToolMessage message) {
    Document doc = PsiDocumentManager.getInstance(myFile.getProject()).getDocument(myFile);
    if (doc == null) return;

    int lineNum = message.getLineNum() - 1;
    Integer messageCount = myMessageCounts.get(lineNum);

    if (messageCount == null) {
      messageCount = new Integer(0);
    } 

    // The count goes up before the internal-error branch, so internal errors also use up the
    // line's slots.
    messageCount++;
    myMessageCounts.put(lineNum, messageCount);


    int startOffset = doc.getLineStartOffset(lineNum);
    int endOffset = doc.getLineEndOffset(lineNum);
    TextRange range = new TextRange(startOffset, endOffset);

    if (message.isInternalError()) {
      TextRange errRange = new TextRange(endOffset - 1, endOffset);
      myTarget.createAnnotation(HighlightDisplayLevel.ERROR, errRange, message.getMessageText());
      return;
    }

    if (messageCount > MAX_MESSAGES_PER_LINE) {
      return;
    }

    // Example: the sixth message on a line has a count of 6, which is not above the cap but is not
    // below it either, so it shows the "too many" text.
    String messageText = messageCount < MAX_MESSAGES_PER_LINE ? message.getMessageText() : "Too many messages per line...";
    myTarget.createAnnotation(message.getDisplayLevel(), range, messageText);
  }
}
