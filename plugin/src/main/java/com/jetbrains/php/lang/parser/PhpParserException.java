package com.jetbrains.php.lang.parser;

import com.intellij.openapi.diagnostic.Attachment;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Thrown when the parser stops making progress, for example when it has advanced the lexer far
 * more often than there are tokens; it carries the text that could not be parsed.
 */
public class PhpParserException extends RuntimeException {
  private final List<Attachment> myAttachments;

  public PhpParserException(@NotNull String message, Attachment @NotNull ... attachments) {
    super(message);
    myAttachments = List.of(attachments);
  }

  public @NotNull List<Attachment> getAttachments() {
    return myAttachments;
  }
}
