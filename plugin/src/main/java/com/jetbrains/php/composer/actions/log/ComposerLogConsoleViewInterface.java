/*
 * Declares what a log console offers message builders: an attach and detach protocol for one
 * builder at a time, queued printing of text and file hyperlinks tagged with the message part they
 * belong to, scrolling and a shown check. Each MessagePart has its own one-character prefix, and
 * the console relies on the ID prefix to find where each request starts.
 */
package com.jetbrains.php.composer.actions.log;

import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.ProgressIndicator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ComposerLogConsoleViewInterface {
  @NotNull
  ComposerLogMessageBuilder attachMessageBuilder(@Nullable ProgressIndicator indicator,
                                                 @Nullable ComposerLogMessageBuilder.Settings settings,
                                                 @Nullable ModalityState modalityState);

  /**
   * Frees the attachment taken by attachMessageBuilder.
   */
  void detach();

  void print(MessagePart messagePart, String text, ConsoleViewContentType contentType, @Nullable ModalityState modalityState);

  void printHyperlink(MessagePart messagePart, String text, OpenFileHyperlinkInfo info, @Nullable ModalityState modalityState);

  void scrollToEnd();

  boolean isShown();

  enum MessagePart {
    ID("\u2000"),
    COMMAND("\u2004"),
    OUTPUT("\u2003"),
    SUCCESS_SUMMARY("\u2001"),
    FAILURE_SUMMARY("\u2002");

    private final String myPrefix;

    MessagePart(String prefix) {
      myPrefix = prefix;
    }

    public String getPrefix() {
      return myPrefix;
    }
  }
}
