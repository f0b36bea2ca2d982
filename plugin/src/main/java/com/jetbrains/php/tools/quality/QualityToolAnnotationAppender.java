package com.jetbrains.php.tools.quality;

import com.intellij.codeInsight.intention.IntentionAction;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.HashMap;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Receives and accepts information from quality tool output for annotation
 */
public class QualityToolAnnotationAppender {
    /**
     * Up to this many messages are kept per line; the last of them is replaced by a summary text.
     */
    private static final int INITIAL_MESSAGE_COUNTERS_CAPACITY = 100;
    private static final int MAX_MESSAGES_PER_LINE = 6;

    private final PsiFile myFile;
    private final AnnotationTarget myTarget;
    /**
     * Keyed by 0-based document line, so tool lines 5 and 5 share one counter. Counts live as long
     * as this appender.
     */
    private HashMap<Integer, Integer> myMessageCounts = new HashMap<Integer, Integer>(INITIAL_MESSAGE_COUNTERS_CAPACITY);
    private static com.intellij.openapi.diagnostic.Logger LOG = Logger.getInstance(QualityToolAnnotationAppender.class.getName());

    /**
     * Represent interface for object that wants to accept quality tool annotations
     */
    interface AnnotationTarget {
        /**
         * Create annotation at corresponding source range
         *
         * @param severity    displays severity level
         * @param range       corresponding source range
         * @param messageText message text
         */
        void createAnnotation(HighlightDisplayLevel severity, TextRange range, String messageText, IntentionAction... quickFix);

        /** A tool failure shown for the whole file. */
        void creteInternalErrorAnnotation(@NotNull PsiFile file, @NotNull TextRange range, @NotNull String message, IntentionAction... quickFix);
    }

    public QualityToolAnnotationAppender(PsiFile file, @NotNull AnnotationTarget target) {
        myFile = file;
        myTarget = target;
    }

    /**
     * Appends all messages for current file
     *
     * @param annotationResult all messages for current file
     */
    public void apply(QualityToolMessageProcessor annotationResult) {
        if (annotationResult == null) return;

        final List<QualityToolMessage> messageList = annotationResult.getMessages();
        if (messageList != null) {
            for (QualityToolMessage message : annotationResult.getMessages()) {
                addAnnotation(message);
            }
        }
    }

    /**
     * Appends message to place at current file
     */
    public void addAnnotation(QualityToolMessage message) {
        final PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(myFile.getProject());
        final Document doc = psiDocumentManager.getDocument(myFile);

        if (doc == null) return;

        // Tool output counts lines from 1: tool line 5 becomes document line 4.
        final int lineNum = message.getLineNum() - 1; //document starts lines with 0
        Integer messageCount = myMessageCounts.get(lineNum);

        if (messageCount == null) {
            messageCount = new Integer(0);
        }
        ++messageCount;

        // The count is stored before the range check and before the internal-error branch, so
        // internal errors and out-of-range lines also use up the per-line limit.
        myMessageCounts.put(lineNum, messageCount);

        if (lineNum >= 0 && lineNum < doc.getLineCount()) {
            final int startOffset = doc.getLineStartOffset(lineNum);
            final int endOffset = doc.getLineEndOffset(lineNum);

            final TextRange range = new TextRange(startOffset, endOffset);

            if (message.isInternalError()) {
                // Internal errors mark only the last character of the line; on an empty line, an empty range at its start.
                final TextRange errRange = new TextRange(Math.max(startOffset, endOffset - 1), endOffset);
                myTarget.createAnnotation(HighlightDisplayLevel.ERROR, errRange, message.getMessageText());
            } else {
                // With a limit of 6, messages 1 to 5 are shown as-is, the 6th becomes the summary
                // text, and the 7th and later are dropped.
                if ( messageCount > MAX_MESSAGES_PER_LINE) {
                    return;
                }

                final String messageText =
                        (messageCount < MAX_MESSAGES_PER_LINE) ? message.getMessageText() : "Too many messages per line...";

                final HighlightDisplayLevel errorLevel = message.getDisplayLevel();
                myTarget.createAnnotation(errorLevel, range, messageText);
            }
        } else {
            LOG.warn("Line number " + lineNum + " exceeds document line count " + doc.getLineCount());
        }
    }
}
