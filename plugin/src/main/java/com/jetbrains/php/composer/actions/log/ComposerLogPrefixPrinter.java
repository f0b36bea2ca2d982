package com.jetbrains.php.composer.actions.log;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.jetbrains.php.composer.actions.log.ComposerLogConsoleViewInterface.MessagePart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Prints Composer log text so that every line starts with the prefix of its message part, and each part (id, command,
 * output, summary) starts on a line of its own; the log reads the kind of each line back from that prefix.
 */
public abstract class ComposerLogPrefixPrinter {
  private boolean myAtLineStart = true;
  private MessagePart myPart;

  public void print(@NotNull String text, @NotNull MessagePart messagePart, @Nullable ConsoleViewContentType contentType,
                    @Nullable HyperlinkInfo info) {
    if (!myAtLineStart && messagePart != myPart && !text.isEmpty()) {
      doPrint("\n", contentType, null);
      myAtLineStart = true;
    }
    myPart = messagePart;
    int start = 0;
    while (start < text.length()) {
      if (myAtLineStart) {
        doPrint(messagePart.getPrefix(), contentType, null);
        myAtLineStart = false;
      }
      int end = text.indexOf('\n', start);
      doPrint(end < 0 ? text.substring(start) : text.substring(start, end + 1), contentType, info);
      if (end < 0) {
        break;
      }
      myAtLineStart = true;
      start = end + 1;
    }
  }

  protected abstract void doPrint(String text, @Nullable ConsoleViewContentType contentType, @Nullable HyperlinkInfo info);
}
